/*
 * The database navigator is shown on project "local" and tested on its tree, its refresh and
 * operation commands, its help contexts and its resource filter. Setup waits until the project's
 * core/queries folder exists and a database API is available for instance "local". The test
 * databases are created straight through DatabaseApi, and teardown removes them along with project
 * "plain". The helpers read the tree by expanding items and collecting their data, select elements
 * with the view active, and run commands through the view site's handler service.
 */
package io.toro.coder.database.ui.navigator;

import static io.toro.coder.database.ui.SwtTestUtil.controls;
import static io.toro.coder.database.ui.SwtTestUtil.spinUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.database.ui.help.DatabaseHelpContexts;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.DatabaseApi;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.navigator.CommonViewer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseNavigatorWorkbenchTest {

	private static final String VIEW_ID = "io.toro.coder.database.ui.navigator.DatabaseNavigator";

	private final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

	private final IProject project = root.getProject("local");

	/**
	 * The tree's own Databases node must equal this value for the set comparisons and the
	 * testFindItem lookups to find it.
	 */
	private final DatabaseList databaseList = new DatabaseList(project);

	private IWorkbenchPage page;

	private DatabaseNavigator navigator;

	private CommonViewer viewer;

	private DatabaseApi api;

	@Before
	public void showNavigator() throws Exception {
		IntegrateInstanceManager instances = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
		// Both the folder and the instance's API factory can appear after the workbench opens, so
		// setup waits for both.
		spinUntil(() -> project.getFolder("core/queries").exists() && instances.getApiFactory(
				instances.getIntegrateInstanceStore().getInstanceByName("local").get()).isPresent());
		api = instances.getApiFactory(instances.getIntegrateInstanceStore().getInstanceByName("local").get()).get().getDatabaseApi();
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		navigator = (DatabaseNavigator) page.showView(VIEW_ID);
		viewer = navigator.getCommonViewer();
	}

	@After
	public void removeDatabases() throws Exception {
		// Only the databases that exist are removed, since a test may have created none of them or
		// may already have deleted one.
		for (String name : Arrays.asList("nav_good", "nav_bad", "nav_added")) {
			if (api.getDatabase(name).isPresent()) {
				api.removeDatabase(name);
			}
		}
		IProject plain = root.getProject("plain");
		if (plain.exists()) {
			plain.delete(true, null);
		}
	}

	@Test
	public void listsInstanceProjectsWithTheirQueriesAndDatabases() throws Exception {
		IProject plain = root.getProject("plain");
		// The project "plain" is created to show that only instance projects appear at the top of
		// the tree.
		plain.create(null);
		plain.open(null);
		IFolder queries = project.getFolder("core/queries");
		IFolder reports = queries.getFolder("reports");
		reports.create(true, true, null);
		queries.getFile("orders.sql").create(new ByteArrayInputStream(new byte[0]), true, null);
		api.saveDatabase(database("nav_good", "jdbc:h2:mem:nav_good"));
		// Databases saved through the API are not in the tree until it is refreshed.
		viewer.refresh();

		assertEquals(Set.of(project), children(null));
		assertEquals(Set.of(queries, databaseList), children(project));
		assertEquals(Set.of(reports, queries.getFile("orders.sql")), children(queries));
		// The instance also holds its own databases, such as internal and monitor, so the check is
		// for inclusion and not equality.
		assertTrue(names(children(databaseList)).containsAll(List.of("internal", "monitor", "nav_good")));
		assertEquals("Databases", ((TreeItem) viewer.testFindItem(databaseList)).getText());
		// Teardown does not remove these resources, so the test deletes them itself.
		reports.delete(true, null);
		queries.getFile("orders.sql").delete(true, null);
	}

	@Test
	public void refreshRereadsTheDatabasesOfTheInstance() throws Exception {
		// The children are read before saving, so the Databases node has already loaded its list
		// without nav_added.
		assertFalse(names(children(databaseList)).contains("nav_added"));
		api.saveDatabase(database("nav_added", "jdbc:h2:mem:nav_added"));
		select(databaseList);
		// The command reads the selection made just before it and loads the list from the instance
		// again.
		handlers().executeCommand("io.toro.coder.database.ui.commands.RefreshDatabases", null);
		spinUntil(() -> names(children(databaseList)).contains("nav_added"));
	}

	@Test
	public void startStopEditAndDeleteTheSelectedDatabase() throws Exception {
		api.saveDatabase(database("nav_good", "jdbc:h2:mem:nav_good"));
		api.saveDatabase(database("nav_bad", "jdbc:nowhere:nav_bad"));
		viewer.refresh(databaseList);
		operate("start", "nav_good");
		spinUntil(() -> status("nav_good") == Database.Status.STARTED);
		operate("stop", "nav_good");
		spinUntil(() -> status("nav_good") == Database.Status.STOPPED);
		operate("start", "nav_bad");
		// The unreachable URL makes the start end in ERROR. The error dialogs it opens are closed
		// next.
		spinUntil(() -> status("nav_bad") == Database.Status.ERROR);
		closeDialogs(false);

		operate("edit", "nav_good");
		assertEquals("io.toro.coder.database.ui.editor.IntegrateDatabaseEditor", page.getActiveEditor().getSite().getId());
		page.closeAllEditors(false);

		// The delete opens a confirmation that blocks operate. The timer answers OK from inside
		// that dialog's event loop.
		Display.getCurrent().timerExec(500, () -> closeDialogs(true));
		operate("delete", "nav_good");
		spinUntil(() -> !names(children(databaseList)).contains("nav_good"));
	}

	@Test
	public void helpContextOfTheDatabasesNode() {
		IContextProvider contextProvider = navigator.getAdapter(IContextProvider.class);
		select(databaseList);
		assertTrue(contextProvider.getContext(viewer.getControl()).getText().contains("Databases node"));
		select(project);
		// No help context is given for a project node.
		assertNull(contextProvider.getContext(viewer.getControl()));
		assertNotNull(HelpSystem.getContext(DatabaseHelpContexts.NEW_DATABASE_CONNECTION_WIZARD));
		assertNotNull(HelpSystem.getContext("io.toro.coder.database.ui.sql_query_editor"));
	}

	/** Inside this navigator only projects and what lies under core/queries pass. */
	@Test
	public void filterKeepsTheQueriesFolderOnly() {
		ResourceFilter filter = new ResourceFilter();
		IFolder queries = project.getFolder("core/queries");
		assertTrue(filter.select(viewer, root, project));
		assertTrue(filter.select(viewer, project, queries));
		assertTrue(filter.select(viewer, queries, queries.getFolder("reports").getFile("orders.sql")));
		assertTrue(filter.select(viewer, project, databaseList));
		assertFalse(filter.select(viewer, project, project.getFolder("core")));
		assertFalse(filter.select(viewer, project, project.getFile(".project")));
		Shell shell = new Shell();
		// The filter narrows only this navigator's viewer. Any other TreeViewer lets every
		// resource through.
		assertTrue(filter.select(new TreeViewer(shell), project, project.getFile(".project")));
		shell.dispose();
	}

	private static Database database(String name, String url) {
		return Database.builder().name(name).driverClassName("org.h2.Driver").url(url).username("sa").enabled(false).build();
	}

	/**
	 * A null parent yields the top-level items. Otherwise the parent is expanded one level first
	 * so that its items exist before they are read.
	 */
	private Set<Object> children(Object parent) {
		TreeItem[] items;
		if (parent == null) {
			items = viewer.getTree().getItems();
		} else {
			viewer.expandToLevel(parent, 1);
			items = ((TreeItem) viewer.testFindItem(parent)).getItems();
		}
		// The items are returned as a set of their data elements, so their order in the tree does
		// not matter.
		return Arrays.stream(items).map(TreeItem::getData).collect(Collectors.toSet());
	}

	private static Set<String> names(Set<Object> databases) {
		// Every element is cast to Database, so this is meant only for the children of the
		// Databases node.
		return databases.stream().map(database -> ((Database) database).name()).collect(Collectors.toSet());
	}

	/**
	 * The status is read from the tree on each call, so that spinUntil sees updates. Optional.get
	 * throws when no database has that name.
	 */
	private Database.Status status(String name) {
		return children(databaseList).stream().map(Database.class::cast).filter(database -> database.name().equals(name))
				.findFirst().get().status();
	}

	private void select(Object element) {
		page.activate(navigator);
		// The path is the project alone or the project followed by the element, so only direct
		// children of the project can be selected this way.
		TreePath path = element == project ? new TreePath(new Object[] { project }) : new TreePath(new Object[] { project, element });
		viewer.setSelection(new TreeSelection(path));
		while (Display.getCurrent().readAndDispatch()) {
			// lets the workbench take in the activation and selection before a command reads them
		}
	}

	private IHandlerService handlers() {
		return navigator.getSite().getService(IHandlerService.class);
	}

	private void operate(String operation, String name) throws Exception {
		// The database is selected by name before the command runs, because the operation acts on
		// the current selection.
		select(children(databaseList).stream().filter(database -> ((Database) database).name().equals(name)).findFirst().get());
		ICommandService commands = navigator.getSite().getService(ICommandService.class);
		// The operation type, such as "start" or "delete", is passed as the command's parameter.
		handlers().executeCommand(ParameterizedCommand.generateCommand(commands.getCommand("io.toro.coder.database.ui.commands.DatabaseOperation"),
				Map.of("io.toro.coder.database.ui.commands.DatabaseOperation.type", operation)), null);
	}

	/** Answers the open confirmation with OK, or closes the error dialogs the failed start opened. */
	private static void closeDialogs(boolean confirm) {
		for (Shell shell : Display.getCurrent().getShells()) {
			// With confirm set, OK is clicked in every shell that belongs to a MessageDialog.
			// Without it, visible shells that have a parent are closed, which leaves the workbench
			// window open.
			if (confirm && shell.getData() instanceof MessageDialog) {
				controls(shell, Button.class).stream().filter(button -> button.getText().equals("OK")).findFirst()
						.ifPresent(ok -> ok.notifyListeners(SWT.Selection, null));
			} else if (!confirm && shell.getParent() != null && shell.isVisible()) {
				shell.close();
			}
		}
	}
}
