/*
 * Runs the start, stop, edit or delete command on databases picked in a tree. The current
 * selection must be a tree selection whose first element is a Database. Each path also needs a
 * resource at its root inside an Integrate instance project, and the instance name is derived from
 * that resource. The command's type parameter, one of the DatabaseOperationTypeValues strings,
 * picks the action, and start, stop and delete go to the IntegrateDatabaseManager service.
 */
package io.toro.coder.database.ui.operation;

import static io.toro.coder.database.ui.operation.DatabaseOperationTypeValues.DELETE_DATABASE;
import static io.toro.coder.database.ui.operation.DatabaseOperationTypeValues.EDIT_DATABASE;
import static io.toro.coder.database.ui.operation.DatabaseOperationTypeValues.START_DATABASE;
import static io.toro.coder.database.ui.operation.DatabaseOperationTypeValues.STOP_DATABASE;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.database.ui.editor.IntegrateDatabaseEditorInput;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.integrate.core.database.Database;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.statushandlers.StatusManager;

public class DatabaseOperationHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		
		if (!(selection instanceof ITreeSelection)) {
			return null;
		}
		
		ITreeSelection treeSelection = (ITreeSelection) selection;
		
		// This gate looks only at the first element. Paths are then filtered one by one below, so
		// a mixed selection still acts on every qualifying database.
		if (selection == null || !(selection.getFirstElement() instanceof Database) || treeSelection.getPaths().length == 0) {
			return null;
		}
		
		TreePath[] paths = treeSelection.getPaths();
		
		for (TreePath path : paths) {
			// Only handle paths that end in a database and start at a resource
			if (!(path.getLastSegment() instanceof Database) || !(path.getFirstSegment() instanceof IResource)) {
				continue;
			}
			
			// Only resources of an Integrate instance project are handled
			IResource resource = (IResource) path.getFirstSegment();
			if (!CoderResourceUtil.isIntegrateInstanceProject(resource)) {
				continue;
			}
			
			// Derived from the project resource's full path, this names the instance that every
			// manager call and the editor input target.
			String instanceName = CoderResourceUtil.getInstanceName(resource.getFullPath());
			IntegrateDatabaseManager databaseManager = (IntegrateDatabaseManager) CoderServiceUtil.getBundleService(IntegrateDatabaseManager.class);
			Database database = (Database) path.getLastSegment();
			// A value outside the four constants matches no case, so nothing happens for this
			// path.
			String operation = event.getParameter("io.toro.coder.database.ui.commands.DatabaseOperation.type");
			
			// Failures are caught per path and both shown and logged through StatusManager, so one
			// failing database does not stop the rest of the loop.
			try {
				switch (operation) {
					case START_DATABASE:
						databaseManager.startDatabaseAsync(instanceName, database);
						break;
					case STOP_DATABASE:
						databaseManager.stopDatabaseAsync(instanceName, database);
						break;
					case EDIT_DATABASE:
						editDatabase(instanceName, database.name());
						break;
					case DELETE_DATABASE:
						deleteDatabase(databaseManager, instanceName, database.name());
						break;
				}
			} catch (Exception e) {
				StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e),
						StatusManager.LOG | StatusManager.SHOW);
			}
		}
		
		return null;
	}
	
	/**
	 * Opens the database editor, keyed by instance name and database name rather than by the
	 * Database object itself.
	 */
	private void editDatabase(String instanceName, final String databaseName) {
		WorkbenchUtil.openEditor(new IntegrateDatabaseEditorInput(instanceName, databaseName),
				"io.toro.coder.database.ui.editor.IntegrateDatabaseEditor");
	}
	
	/**
	 * Asks for confirmation once per database. Cancelling leaves that database untouched, and
	 * later paths still run.
	 */
	private void deleteDatabase(IntegrateDatabaseManager databaseManager, String instanceName, final String databaseName) {
		boolean delete = MessageDialog.openConfirm(
				Display.getDefault().getActiveShell(),
				"Delete TORO Integrate database",
				String.format("Are you sure you want to delete database '%s' from Integrate instance '%s'?", databaseName, instanceName));
		
		if (delete) {
			databaseManager.removeDatabaseAsync(instanceName, databaseName);
		}
	}
	
}
