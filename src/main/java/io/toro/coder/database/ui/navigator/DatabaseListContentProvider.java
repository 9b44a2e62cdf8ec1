package io.toro.coder.database.ui.navigator;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.database.Database;

import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Puts a Databases node under each integrate instance project and the instance's databases
 * under it. The node is refreshed when a database of the instance changes or a refresh of the
 * project is asked for.
 */
public class DatabaseListContentProvider implements ITreeContentProvider {

	private static final String TOPIC_DATABASE = "coder/integrate/database";

	private static final String TOPIC_DATABASE_REFRESH = "coder/integrate/database/refresh";

	private final EventHandler eventHandler = this::handleEvent;

	private StructuredViewer viewer;

	private IEventBroker eventBroker;

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IProject && CoderResourceUtil.isIntegrateInstanceProject((IProject) parentElement)) {
			return new Object[] { new DatabaseList((IProject) parentElement) };
		}
		if (parentElement instanceof DatabaseList) {
			IProject project = ((DatabaseList) parentElement).getIntegrateInstanceProject();
			IntegrateDatabaseManager databaseManager = CoderServiceUtil.getBundleService(IntegrateDatabaseManager.class);
			return databaseManager.getDatabases(CoderResourceUtil.getInstanceName(project.getFullPath())).toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof DatabaseList ? ((DatabaseList) element).getIntegrateInstanceProject() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = (StructuredViewer) viewer;
		// Two states of one database are equal, so a stale one handed back to the viewer (by a
		// decorator, say) would replace the current one: in the tree, the state counts too.
		if (viewer != null && this.viewer.getComparer() == null) {
			this.viewer.setComparer(new IElementComparer() {
				@Override
				public boolean equals(Object a, Object b) {
					return Objects.equals(a, b) && (!(a instanceof Database) || ((Database) a).status() == ((Database) b).status()
							&& Objects.equals(((Database) a).startupError(), ((Database) b).startupError()));
				}

				@Override
				public int hashCode(Object element) {
					return element.hashCode();
				}
			});
		}
		if (eventBroker == null && viewer != null) {
			eventBroker = PlatformUI.getWorkbench().getService(IEventBroker.class);
			eventBroker.subscribe(TOPIC_DATABASE, eventHandler);
			eventBroker.subscribe(TOPIC_DATABASE_REFRESH, eventHandler);
		}
	}

	@Override
	public void dispose() {
		if (eventBroker != null) {
			eventBroker.unsubscribe(eventHandler);
		}
	}

	/**
	 * Runs in the UI thread. A database event names its instance, whose project has the same name;
	 * a refresh event names the project.
	 */
	private void handleEvent(Event event) {
		String projectName = null;
		if (TOPIC_DATABASE_REFRESH.equals(event.getTopic())) {
			projectName = (String) event.getProperty("projectName");
		} else if (event.getProperty("data") instanceof CoderIntegrateEvent<?>) {
			projectName = ((CoderIntegrateEvent<?>) event.getProperty("data")).getInstance().getName();
		}
		if (projectName != null && viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh(new DatabaseList(ResourcesPlugin.getWorkspace().getRoot().getProject(projectName)));
		}
	}
}
