package io.toro.coder.database.ui.operation;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.database.ui.navigator.DatabaseList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Requests a refresh of each selected database list by posting an event to the workbench window's
 * event broker, carrying the owning Integrate instance project's name. Selected items that are not
 * a DatabaseList are ignored.
 */
public class RefreshDatabaseHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		for (Object obj : selection.toList()) {
			if (obj instanceof DatabaseList) {
				DatabaseList databaseList = (DatabaseList) obj;
				IEventBroker eventBroker = (IEventBroker) HandlerUtil.getActiveWorkbenchWindow(event).getService(IEventBroker.class);
				// IEventBroker.post delivers asynchronously, so this returns before subscribers
				// react. One event goes out per selected list, under the key "projectName".
				eventBroker.post("coder/integrate/database/refresh", ImmutableMap.of("projectName", databaseList.getIntegrateInstanceProject().getName()));
			}
		}
		return null;
	}
}
