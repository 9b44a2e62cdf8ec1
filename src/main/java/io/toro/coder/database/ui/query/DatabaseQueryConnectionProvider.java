/*
 * Lists the names of started databases of one type for an instance and broadcasts a change notice
 * so that query views can refresh. Any event on the database or instance topics it subscribes to
 * triggers handleEvent, which reposts an empty event on TOPIC_QUERY_CONNECTION_CHANGED.
 */
package io.toro.coder.database.ui.query;

import com.google.common.base.Objects;

import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.martini.database.Database;

import java.util.List;
import java.util.Map;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

@Component(service = {DatabaseQueryConnectionProvider.class, EventHandler.class },
	property = { "event.topics=coder/integrate/database", 
				 "event.topics=coder/integrate/database/*",
				 "event.topics=coder/integrate/instance" })
public class DatabaseQueryConnectionProvider implements EventHandler {
	
	public final static String TOPIC_QUERY_CONNECTION_CHANGED = "coder/query/connections/changed";
	
	@Reference
	private IntegrateDatabaseManager databaseMngr;
	
	@Reference
	private EventAdmin eventAdmin;
	
	// Keeps only databases whose type equals databaseType and whose status is STARTED, then maps
	// each to its name in the manager's order. A stopped database of the right type is left out.
	public List<String> getConnections(String integrateInstanceName, Database.Type databaseType) {
		return IterableExtensions.toList(
			IterableExtensions.map(
				IterableExtensions.filter(
					this.databaseMngr.getDatabases(integrateInstanceName), 
					((Functions.Function1<Database<?>, Boolean>) (Database<?> profile) 
						-> Boolean.valueOf((Objects.equal(profile.type(), databaseType) && 
							Objects.equal(profile.status(), Database.Status.STARTED))))), 
				((Functions.Function1<Database<?>, String>) (Database<?> it) -> it.name())));
	}
	
	@Override
	public void handleEvent(final Event event) {
		// The posted event carries no properties, so receivers learn only that connections may
		// have changed, not which instance or database did.
		Map<String, Object> eventProps = CollectionLiterals.<String, Object>emptyMap();
		Event postedEvent = new Event(TOPIC_QUERY_CONNECTION_CHANGED, eventProps);
		
		// EventAdmin.postEvent delivers asynchronously, so this returns before any listener runs.
		this.eventAdmin.postEvent(postedEvent);
	}
}
