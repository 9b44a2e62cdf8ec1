/*
 * Drives JdbcDatabaseQueryWizard in the running workbench. The @Before method saves and starts two
 * H2 databases on instance "local". Each test opens the wizard in a non-blocking dialog through
 * open(), edits the page's text fields, and pumps the display before asserting on the page's
 * message and completeness. cleanUp closes those dialogs and editors and deletes the files the
 * tests create under core/queries.
 */
package io.toro.coder.database.ui.query;

import static io.toro.coder.database.ui.SwtTestUtil.controls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.database.ui.DatabaseMessages;
import io.toro.coder.database.ui.navigator.DatabaseList;
import io.toro.integrate.core.database.Database;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.ICommonMenuConstants;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The new SQL query wizard in the started workbench, on the instance "local" with two started H2
 * databases.
 */
public class JdbcDatabaseQueryWizardWorkbenchTest {

	private final IWorkbench workbench = PlatformUI.getWorkbench();

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("local");

	/**
	 * Every dialog that open() creates is kept here, so cleanUp can close it even when an
	 * assertion ends a test early.
	 */
	private final List<WizardDialog> dialogs = new ArrayList<>();

	@Before
	public void startDatabases() {
		final IntegrateDatabaseManager manager = CoderServiceUtil.getBundleService(IntegrateDatabaseManager.class);
		for (final String name : new String[] { "qwa", "zqw" }) {
			final Database database = Database.builder().name(name).driverClassName("org.h2.Driver")
					.url("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1").username("sa").build();
			// Both save and start must succeed. DB_CLOSE_DELAY=-1 keeps each in-memory H2 database
			// alive after its last connection closes.
			assertTrue(manager.saveDatabase("local", database) && manager.startDatabase("local", database));
		}
	}

	@After
	public void cleanUp() throws CoreException {
		// Dialogs close first, then editors close without saving, then the files are deleted. Only
		// the two names the tests create are removed, and only when they exist, since not every
		// test makes both.
		dialogs.forEach(WizardDialog::close);
		workbench.getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		for (final String name : new String[] { "q1.sql", "taken.sql" }) {
			final IFile file = project.getFile("core/queries/" + name);
			if (file.exists()) {
				file.delete(true, null);
			}
		}
	}

	/** Finish writes q1.sql with the chosen connection and opens it; the editor reads it back. */
	@Test
	public void finishWritesQueryFileAndOpensIt() throws Exception {
		final JdbcDatabaseQueryWizard wizard = open(new StructuredSelection(project.getFolder("core/queries")));
		// The second text is the name field; the first holds the location.
		texts(wizard).get(1).setText("q1");
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		final IFile file = project.getFile("core/queries/q1.sql");
		final DatabaseQuerySerializer serializer = CoderServiceUtil.getBundleService(DatabaseQuerySerializer.class);
		final JdbcDatabaseQuery written = serializer.deserialize(new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8), JdbcDatabaseQuery.class);
		assertEquals(firstConnection(), written.getConnection());
		// A new query carries the first connection and an empty SQL string.
		assertEquals("", written.getQuery());
		final IEditorPart editor = workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		assertEquals(file, editor.getEditorInput().getAdapter(IFile.class));
		// The editor's query must equal the query read from the file, which relies on
		// JdbcDatabaseQuery comparing by value.
		assertEquals(written, ((JdbcQueryEditor) editor).query);
	}

	/** Focus starts on the name; the location must be a queries folder path, the name not blank and not an existing file. */
	@Test
	public void locationAndNameRules() throws CoreException {
		// An empty taken.sql is created beforehand, so the name "taken" collides with an existing
		// file.
		project.getFile("core/queries/taken.sql").create(new ByteArrayInputStream(new byte[0]), true, null);
		final JdbcDatabaseQueryWizard wizard = open(new StructuredSelection(project.getFolder("core/queries")));
		final List<Text> texts = texts(wizard);
		final AbstractDatabaseQueryWizardPage page = (AbstractDatabaseQueryWizardPage) wizard.getPages()[0];
		assertEquals("/local/core/queries", texts.get(0).getText());
		// Focus is checked right after open(), once the queued events have run.
		assertEquals(texts.get(1), Display.getCurrent().getFocusControl());
		// A name of one space counts as blank.
		assertError(page, "Value must not be blank", () -> texts.get(1).setText(" "));
		assertError(page, DatabaseMessages.duplicateQueryName(), () -> texts.get(1).setText("taken"));
		assertError(page, null, () -> texts.get(1).setText("q1"));
		assertError(page, DatabaseMessages.locationMustBeQueriesFolder(), () -> texts.get(0).setText("/local/core"));
		// A path below core/queries is accepted while /local/core is not, so the location rule is
		// about lying within the queries folder.
		assertError(page, null, () -> texts.get(0).setText("/local/core/queries/reports"));
	}

	/**
	 * A database selected in the navigator is the preset connection; otherwise the first listed
	 * one; a location whose instance lists none is an error.
	 */
	@Test
	public void connectionChoice() {
		final Object database = CoderServiceUtil.getBundleService(IntegrateDatabaseManager.class).getDatabase("local", "zqw").get();
		// The path project > "Databases" > database mirrors a navigator selection. The preset
		// connection "zqw" must come from the selected database, even though "qwa" sorts first.
		final JdbcDatabaseQueryWizard fromDatabase = open(new TreeSelection(new TreePath(new Object[] { project, "Databases", database })));
		final AbstractDatabaseQueryWizardPage page = (AbstractDatabaseQueryWizardPage) fromDatabase.getPages()[0];
		assertEquals("/local/core/queries", page.getLocation());
		assertEquals("zqw", page.getConnection());
		final JdbcDatabaseQueryWizard fromFolder = open(new StructuredSelection(project.getFolder("core/queries")));
		assertEquals(firstConnection(), ((AbstractDatabaseQueryWizardPage) fromFolder.getPages()[0]).getConnection());
		// The location is switched to instance "none", which has no connections, so the page's
		// message becomes noAvailableConnections and the page is incomplete.
		assertError(page, DatabaseMessages.noAvailableConnections(), () -> texts(fromDatabase).get(0).setText("/none/core/queries"));
	}

	/** The navigator's New menu offers the wizard on a queries folder and on a database, not on a project. */
	@Test
	public void navigatorNewMenuOffersWizard() throws Exception {
		final CommonNavigator navigator = (CommonNavigator) workbench.getActiveWorkbenchWindow().getActivePage()
				.showView("io.toro.coder.database.ui.navigator.DatabaseNavigator");
		final Object database = CoderServiceUtil.getBundleService(IntegrateDatabaseManager.class).getDatabase("local", "zqw").get();
		assertTrue(newMenu(navigator, new StructuredSelection(project.getFolder("core/queries"))).contains("SQL Query"));
		// This path has a DatabaseList as its second segment, the shape the navigator builds.
		assertTrue(newMenu(navigator, new TreeSelection(new TreePath(new Object[] { project, new DatabaseList(project), database }))).contains("SQL Query"));
		assertFalse(newMenu(navigator, new StructuredSelection(project)).contains("SQL Query"));
	}

	/**
	 * Fills a fresh menu the way the navigator's context menu would be filled for the given
	 * selection. It returns the labels of the actions found one submenu deep. The GROUP_NEW marker
	 * is added first, because contributions that target the New group need that group to be
	 * present.
	 */
	private static List<String> newMenu(final CommonNavigator navigator, final IStructuredSelection selection) {
		final MenuManager menu = new MenuManager();
		menu.add(new GroupMarker(ICommonMenuConstants.GROUP_NEW));
		navigator.getNavigatorActionService().setContext(new ActionContext(selection));
		navigator.getNavigatorActionService().fillContextMenu(menu);
		final List<String> labels = new ArrayList<>();
		// Only items inside submenus are read, so top-level actions never appear in the result.
		for (final IContributionItem item : menu.getItems()) {
			if (item instanceof MenuManager) {
				for (final IContributionItem newItem : ((MenuManager) item).getItems()) {
					if (newItem instanceof ActionContributionItem) {
						labels.add(((ActionContributionItem) newItem).getAction().getText());
					}
				}
			}
		}
		return labels;
	}

	/**
	 * Opens the wizard on the workbench shell without blocking and records the dialog for cleanUp.
	 * It then pumps events, so the page's controls and first validation exist before the caller
	 * touches them.
	 */
	private JdbcDatabaseQueryWizard open(final IStructuredSelection selection) {
		final JdbcDatabaseQueryWizard wizard = new JdbcDatabaseQueryWizard();
		wizard.init(workbench, selection);
		final WizardDialog dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		dialogs.add(dialog);
		dispatch();
		return wizard;
	}

	/**
	 * Returns the alphabetically first JDBC connection that the provider lists for "local". With
	 * only qwa and zqw present, that is qwa.
	 */
	private static String firstConnection() {
		return CoderServiceUtil.getBundleService(DatabaseQueryConnectionProvider.class)
				.getConnections("local", Database.Type.JDBC).stream().sorted().findFirst().get();
	}

	/**
	 * Applies a change and pumps events so the page revalidates. It then compares the expected
	 * text with the error message, or with the plain message when no error is set. A null
	 * expectation also requires a complete page, and any other expectation requires an incomplete
	 * one.
	 */
	private static void assertError(final AbstractDatabaseQueryWizardPage page, final String error, final Runnable change) {
		change.run();
		dispatch();
		assertEquals(error, page.getErrorMessage() == null ? page.getMessage() : page.getErrorMessage());
		assertEquals(error == null, page.isPageComplete());
	}

	private static List<Text> texts(final JdbcDatabaseQueryWizard wizard) {
		return controls(wizard.getPages()[0].getControl(), Text.class);
	}

	/**
	 * Loops until the display queue is empty; readAndDispatch returns false once no event is
	 * waiting.
	 */
	private static void dispatch() {
		while (Display.getCurrent().readAndDispatch()) {
			// runs the side effects and events queued by the last change
		}
	}
}
