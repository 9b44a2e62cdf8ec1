/*
 * Opens JdbcQueryEditor on a query file in the running workbench and drives it through its widgets
 * and commands. @Before waits for instance "local" to connect, starts the H2 database, fills
 * ORDERS through the instance's database API and writes the query file. Tests then use the
 * editor's metadata tree, SQL viewer, result table and page observable, waiting with spinUntil for
 * each asynchronous load. @After closes editors, deletes the file and stops the database.
 */
package io.toro.coder.database.ui.query;

import static io.toro.coder.database.ui.SwtTestUtil.controls;
import static io.toro.coder.database.ui.SwtTestUtil.spinUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.database.ui.sql.SchemaList;
import io.toro.coder.database.ui.sql.TableList;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.integrate.core.database.Database;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.menus.CommandContributionItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SQL query editor in the started workbench on /local/core/queries/q1.sql, whose connection is
 * a started H2 database "shop" with a table ORDERS of 120 rows.
 */
public class JdbcQueryEditorWorkbenchTest {

    private final IntegrateDatabaseManager manager = CoderServiceUtil.getBundleService(IntegrateDatabaseManager.class);
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    private final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(
            new org.eclipse.core.runtime.Path("/local/core/queries/q1.sql"));
    private final Database database = Database.builder().name("shop").driverClassName("org.h2.Driver")
            .url("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1").username("sa").build();

    @Before
    public void startDatabase() throws Exception {
        IntegrateInstance instance = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class)
                .getInstanceByName("local").get();
        // Saving and starting the database need a connected instance, so the test waits for the
        // connection first.
        spinUntil(instance::isConnected);
        assertTrue(manager.saveDatabase("local", database) && manager.startDatabase("local", database));
        // ORDERS gets IDs 1 to 120 with CUSTOMER 'customer N'. IF NOT EXISTS lets the statement
        // run again when the in-memory table survives from an earlier test.
        CoderServiceUtil.getBundleService(IntegrateInstanceManager.class).getApiFactory(instance).get().getDatabaseApi().query("shop", "CREATE TABLE IF NOT EXISTS ORDERS"
                + " (ID INTEGER PRIMARY KEY, CUSTOMER VARCHAR(40)) AS SELECT X, 'customer ' || X FROM SYSTEM_RANGE(1, 120)", 0, 1);
        JdbcDatabaseQuery query = new JdbcDatabaseQuery();
        query.setConnection("shop");
        // The file holds a serialized query with connection "shop" and no SQL, encoded as UTF-8.
        file.create(new ByteArrayInputStream(CoderServiceUtil.getBundleService(DatabaseQuerySerializer.class)
                .serialize(query).getBytes(StandardCharsets.UTF_8)), true, null);
    }

    @After
    public void cleanUp() throws Exception {
        page.closeAllEditors(false);
        file.delete(true, null);
        manager.stopDatabase("local", database);
    }

    @Test
    public void treeAssistRunAndPaging() throws Exception {
        JdbcQueryEditor editor = (JdbcQueryEditor) IDE.openEditor(page, file);
        // the tree: Schemas > PUBLIC - SHOP (schema - catalog) > Tables > ORDERS; reading the text of
        // a virtual item makes the viewer fill it (its data too)
        TreeItem schemas = editor.metadataViewer.getTree().getItem(0);
        assertEquals("Schemas", schemas.getText());
        editor.metadataViewer.expandToLevel(schemas.getData(), 1);
        // The schema list fills asynchronously, so the test waits until more than one schema has
        // arrived.
        spinUntil(() -> ((SchemaList) schemas.getData()).getSchemas().size() > 1);
        // Schema labels read "schema - catalog", so PUBLIC is found by its prefix.
        TreeItem schema = Stream.of(schemas.getItems()).filter(item -> item.getText().startsWith("PUBLIC - ")).findFirst().get();
        editor.metadataViewer.expandToLevel(schema.getData(), 1);
        TreeItem tables = schema.getItem(0);
        assertEquals("Tables", tables.getText());
        assertTrue(tables.getData() instanceof TableList);
        editor.metadataViewer.expandToLevel(tables.getData(), 1);
        spinUntil(() -> tables.getItemCount() == 1 && "ORDERS".equals(tables.getItem(0).getText()));

        // content assist after FROM, applied with Enter
        editor.sqlViewer.getDocument().set("SELECT * FROM ");
        // The caret goes to offset 14, the end of "SELECT * FROM ", where table names are
        // proposed.
        editor.sqlViewer.setSelectedRange(14, 0);
        editor.sqlViewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
        // The popup is a separate shell that is filled asynchronously.
        spinUntil(() -> proposals().contains("ORDERS"));
        assertEquals(List.of("ORDERS"), proposals());
        Event enter = new Event();
        enter.type = SWT.KeyDown;
        enter.character = SWT.CR;
        enter.keyCode = SWT.CR;
        // Enter is sent as a key-down event on the text widget, so it applies the selected
        // proposal as a key press would.
        editor.sqlViewer.getTextWidget().notifyListeners(SWT.KeyDown, enter);
        // The editor's query model follows the document, and the edit leaves the editor dirty.
        spinUntil(() -> editor.query.getQuery().equals("SELECT * FROM ORDERS"));
        assertTrue(editor.isDirty());

        // Run shows the first page of 50
        editor.getSite().getService(IHandlerService.class).executeCommand("io.toro.coder.database.ui.commands.RunQuery", null);
        // The run is done once the page observable holds a result. The labels may update later, so
        // they are awaited separately.
        spinUntil(() -> editor.page.getValue() != null);
        spinUntil(() -> labels(editor).contains("Rows 1 - 50 of 120"));
        Table table = editor.resultViewer.getTable();
        // One page is 50 rows. Headers read "name (type)", and row 49 holds customer 50 because
        // IDs start at 1.
        assertEquals(50, table.getItemCount());
        assertEquals("ID (INTEGER)", table.getColumn(0).getText());
        assertEquals("customer 50", table.getItem(49).getText(1));
        assertTrue(labels(editor).stream().anyMatch(label -> label.startsWith("Execution Time: ")));

        // Next, then Last
        ToolBar paging = pagingToolBar(editor);
        // The toolbar items are first, previous, next and last. Item 2 is next, which moves to
        // rows 51 - 100.
        paging.getItem(2).notifyListeners(SWT.Selection, new Event());
        spinUntil(() -> labels(editor).contains("Rows 51 - 100 of 120"));
        assertEquals("customer 51", table.getItem(0).getText(1));
        // Last goes to page index 2, which holds rows 101 - 120, 20 rows.
        paging.getItem(3).notifyListeners(SWT.Selection, new Event());
        spinUntil(() -> labels(editor).contains("Rows 101 - 120 of 120"));
        assertEquals(20, table.getItemCount());
        // On the last page, next and last are disabled while previous stays enabled.
        spinUntil(() -> !paging.getItem(2).isEnabled() && !paging.getItem(3).isEnabled() && paging.getItem(1).isEnabled());
    }

    @Test
    public void saveReopenReloadAndStoppedConnection() throws Exception {
        JdbcQueryEditor editor = (JdbcQueryEditor) IDE.openEditor(page, file);
        editor.sqlViewer.getDocument().set("SELECT 1");
        // saveEditor with confirm false saves without prompting and returns true on success.
        assertTrue(page.saveEditor(editor, false));
        assertFalse(editor.isDirty());
        page.closeEditor(editor, false);
        JdbcQueryEditor reopened = (JdbcQueryEditor) IDE.openEditor(page, file);
        assertEquals("SELECT 1", reopened.sqlViewer.getDocument().get());
        assertEquals("shop", reopened.query.getConnection());
        // While the database runs, the reopened editor reports no validation error.
        assertNull(reopened.validationError());

        // replaced from outside, the editor holds what the file holds and is clean
        JdbcDatabaseQuery replaced = reopened.query.copy();
        replaced.setQuery("SELECT 2");
        // Force true and keepHistory false replace the file's contents directly; the open editor
        // must pick up the change.
        file.setContents(new ByteArrayInputStream(CoderServiceUtil.getBundleService(DatabaseQuerySerializer.class)
                .serialize(replaced).getBytes(StandardCharsets.UTF_8)), true, false, null);
        spinUntil(() -> "SELECT 2".equals(reopened.sqlViewer.getDocument().get()));
        assertFalse(reopened.isDirty());

        assertTrue(manager.stopDatabase("local", database));
        // Stopping the database must produce a validation error with a message, while the
        // connection name stays "shop".
        spinUntil(() -> reopened.validationError() != null);
        assertEquals("shop", reopened.query.getConnection());
        assertNotNull(reopened.validationError().getMessage());
    }

    @Test
    public void runButtonOfAnEditorOpenedFromTheNavigator() throws Exception {
        // The navigator view is shown first, so the run button is checked in the layout where the
        // navigator is open.
        page.showView("io.toro.coder.database.ui.navigator.DatabaseNavigator");
        JdbcQueryEditor editor = (JdbcQueryEditor) IDE.openEditor(page, file);
        editor.sqlViewer.getDocument().set("SELECT 6 * 7 AS ANSWER");
        // The run button is the first toolbar item in the editor's shell whose data is a
        // CommandContributionItem.
        ToolItem run = controls(editor.sqlViewer.getControl().getShell(), ToolBar.class).stream()
                .flatMap(toolBar -> Stream.of(toolBar.getItems()))
                .filter(item -> item.getData() instanceof CommandContributionItem).findFirst().get();
        // Each check dispatches one event, so this waits until the queue is empty and the button's
        // enablement is current.
        spinUntil(() -> !Display.getCurrent().readAndDispatch());
        assertTrue(run.isEnabled());
        // a click also suggests the editor's hotkeys once; taken as seen, so no tip dialog waits
        InstanceScope.INSTANCE.getNode("io.toro.coder.tip.ui").putBoolean("editor_hotkeys", true);
        run.notifyListeners(SWT.Selection, new Event());
        spinUntil(() -> editor.page.getValue() != null);
        // The single row's first cell must hold the result of 6 * 7.
        assertEquals("42", editor.resultViewer.getTable().getItem(0).getText(0));
    }

    /** The entries of the open content assist popup. */
    private static List<String> proposals() {
        // Collects the rows of every Table that is a direct child of a visible shell. The assist
        // popup is such a shell, but any other visible shell with a direct Table child would add
        // its rows too.
        List<String> entries = new ArrayList<>();
        for (Shell shell : Display.getCurrent().getShells()) {
            for (Control control : shell.getChildren()) {
                if (control instanceof Table && shell.isVisible()) {
                    Stream.of(((Table) control).getItems()).forEach(item -> entries.add(item.getText()));
                }
            }
        }
        return entries;
    }

    /**
     * Reads every label in the composite two levels above the result table, where the row range
     * and execution time labels are.
     */
    private static List<String> labels(JdbcQueryEditor editor) {
        return controls(editor.resultViewer.getTable().getParent().getParent(), Label.class).stream().map(Label::getText)
                .collect(Collectors.toList());
    }

    /** The first, previous, next and last buttons above the results. */
    private static ToolBar pagingToolBar(JdbcQueryEditor editor) {
        // The paging toolbar is recognised as the one with exactly four items.
        return controls(editor.resultViewer.getTable().getParent().getParent(), ToolBar.class).stream()
                .filter(toolBar -> toolBar.getItemCount() == 4).findFirst().get();
    }
}
