/*
 * Each test opens an editor through open, which also sets form. The field and messages methods
 * read from form, so open has to run before them. Private widgets and actions of the form page are
 * reached by reflection and driven directly, and the stored result is checked through
 * IntegrateDatabaseManager. Dialogs that an action opens are answered by withDialog while the
 * action is still blocked in them. Editors are closed without saving after each test.
 */
package io.toro.coder.database.ui.editor;

import static io.toro.coder.database.ui.SwtTestUtil.controls;
import static io.toro.coder.database.ui.SwtTestUtil.spinUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.integrate.core.database.Database;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The database editor in the started workbench, on the instance "local" of the stand-in. */
public class IntegrateDatabaseEditorWorkbenchTest {

    private static final String INSTANCE = "local";
    /**
     * JUnit builds a new instance for each test, so these lookups run again per test on the UI
     * thread where the runner executes the classes.
     */
    private final IntegrateDatabaseManager manager = CoderServiceUtil.getBundleService(IntegrateDatabaseManager.class);
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    /**
     * This is null until open runs, and it is replaced on each open so that it always belongs to
     * the most recent editor.
     */
    private IntegrateDatabaseFormPage form;

    @Before
    public void waitForInstance() {
        IntegrateInstanceStore store = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
        // Optional.get throws if the store has no instance named "local", which ends the test with
        // an error rather than a timeout.
        spinUntil(() -> store.getInstanceByName(INSTANCE).get().isConnected());
    }

    @After
    public void closeEditors() {
        // Passing false discards unsaved edits without a prompt, so the next test starts with no
        // open editors.
        page.closeAllEditors(false);
    }

    @Test
    public void newDatabaseIsTestedSavedReloadedAndUndone() {
        // An editor opened for a new database starts dirty, even before anything is typed.
        IntegrateDatabaseEditor editor = open("orders", true);
        // Start saves the page first only while it is dirty.
        assertTrue(form.isDirty());
        type("driverClassTxt", "org.h2.Driver");
        type("urlTxt", "jdbc:h2:mem:orders");
        type("usernameTxt", "sa");
        // The one-element array lets the dialog handler lambda pass the title out.
        String[] title = new String[1];
        // Firing the button opens a modal result dialog. The handler reads its title and closes it
        // so that notifyListeners can return.
        withDialog(() -> this.<Button>field("testConfigurationBtn").notifyListeners(SWT.Selection, null), dialog -> {
            title[0] = dialog.getText();
            return closed(dialog);
        });
        assertEquals("Success", title[0]);
        // With confirm set to false the editor is saved without asking. The manager must then
        // return the typed URL.
        assertTrue(page.saveEditor(editor, false));
        assertFalse(editor.isDirty());
        assertEquals("jdbc:h2:mem:orders", manager.getDatabase(INSTANCE, "orders").get().url());

        page.closeEditor(editor, false);
        // When the saved database is reopened, the URL field is filled from storage, and the
        // editor is clean.
        editor = open("orders", false);
        assertEquals("jdbc:h2:mem:orders", this.<Text>field("urlTxt").getText());
        assertFalse(editor.isDirty());
        type("urlTxt", "jdbc:h2:mem:changed");
        assertTrue(editor.isDirty());
        // Dirtiness follows the difference from the saved values, so typing the original URL back
        // makes the editor clean again.
        type("urlTxt", "jdbc:h2:mem:orders");
        assertFalse(editor.isDirty());
        // Opening the same input again returns the editor that is already open, not a second one.
        assertSame(editor, open("orders", false));
    }

    @Test
    public void startAndStopFollowInTheForm() {
        // The database is saved as disabled, so the form opens in the stopped state.
        assertTrue(manager.saveDatabase(INSTANCE, Database.builder().name("started").driverClassName("org.h2.Driver")
                .url("jdbc:h2:mem:started").username("sa").enabled(false).build()));
        open("started", false);
        this.<Action>field("startDatabaseAction").run();
        // The URL field is disabled while the database runs and enabled again after it stops, so
        // the spins wait for each change of state.
        spinUntil(() -> !this.<Text>field("urlTxt").isEnabled());
        assertTrue(this.<Action>field("stopDatabaseAction").isEnabled());
        this.<Action>field("stopDatabaseAction").run();
        spinUntil(() -> this.<Text>field("urlTxt").isEnabled());

        // No driver serves this URL, so the start that follows fails.
        type("urlTxt", "jdbc:nothing:here");
        // Start saves the edit first (confirmed), then fails: the form shows why.
        withDialog(() -> this.<Action>field("startDatabaseAction").run(), this::confirmOrClose);
        spinUntil(() -> this.<Text>field("startupErrorTxt").isVisible());
        assertFalse(this.<Text>field("startupErrorTxt").getText().isEmpty());
    }

    /** Validation names the fields; Choose driver fills a blank URL with its template and keeps a typed one. */
    @Test
    public void validationAndChoosingDriver() {
        open("checked", true);
        // The messages are sorted by key, so the expected string does not depend on the order in
        // which the form reports them.
        assertEquals("driverClass=Cannot be blank, url=Cannot be blank, username=Cannot be blank", messages());
        chooseH2();
        assertEquals("org.h2.Driver", this.<Text>field("driverClassTxt").getText());
        String template = this.<Text>field("urlTxt").getText();
        assertTrue(template, template.startsWith("jdbc:h2:"));

        type("urlTxt", "jdbc:h2:mem:typed");
        // This name has 21 characters, one more than the limit of 20.
        type("usernameTxt", "a_user_name_too_long_");
        type("driverClassTxt", "");
        assertEquals("driverClass=Cannot be blank, username=Maximum length is 20", messages());
        chooseH2();
        assertEquals("org.h2.Driver", this.<Text>field("driverClassTxt").getText());
        // The H2 template fills the URL only when it is blank, so the typed URL survives the
        // second choice.
        assertEquals("jdbc:h2:mem:typed", this.<Text>field("urlTxt").getText());
    }

    private void chooseH2() {
        // The Choose button is searched for among the controls under the driver field's parent.
        Button choose = controls(this.<Text>field("driverClassTxt").getParent(), Button.class).stream()
                .filter(button -> "Choose".equals(button.getText())).findFirst().get();
        withDialog(() -> choose.notifyListeners(SWT.Selection, null), dialog -> {
            for (Table table : controls(dialog, Table.class)) {
                for (TableItem item : table.getItems()) {
                    if (item.getText().startsWith("H2")) {
                        table.setSelection(item);
                        button(dialog, "OK").notifyListeners(SWT.Selection, null);
                        return true;
                    }
                }
            }
            // Returning false keeps withDialog polling, for example while the driver table has no
            // H2 row yet.
            return false;
        });
    }

    private boolean confirmOrClose(Shell dialog) {
        // The labels act as a regular expression, so the dialog button may read Yes or Save.
        Button yes = button(dialog, "Yes|Save");
        if (yes != null) {
            yes.notifyListeners(SWT.Selection, null);
            // The failure dialog follows the confirmation.
            Display.getCurrent().timerExec(100, () -> withDialog(() -> { }, IntegrateDatabaseEditorWorkbenchTest::closed));
            return true;
        }
        // A dialog with no Yes or Save button is simply closed.
        return closed(dialog);
    }

    /**
     * Returning true stops the poll in withDialog.
     */
    private static boolean closed(Shell dialog) {
        dialog.close();
        return true;
    }

    private static Button button(Shell dialog, String labels) {
        // The text is compared after its & mnemonic markers are removed. The method returns null
        // when no button matches.
        return controls(dialog, Button.class).stream().filter(button -> button.getText().replace("&", "").matches(labels))
                .findFirst().orElse(null);
    }

    private String messages() {
        // The child messages of the form are joined as "key=message" in sorted order, for example
        // "url=Cannot be blank".
        return Arrays.stream(form.getManagedForm().getForm().getForm().getChildrenMessages())
                .map(m -> m.getKey() + "=" + m.getMessage()).sorted().collect(Collectors.joining(", "));
    }

    private IntegrateDatabaseEditor open(String name, boolean newDatabase) {
        IntegrateDatabaseEditorInput input = new IntegrateDatabaseEditorInput(INSTANCE, name);
        input.setNewDatabase(newDatabase);
        // The editor id is given explicitly. Optional.get fails when the editor did not open.
        IntegrateDatabaseEditor editor = (IntegrateDatabaseEditor) WorkbenchUtil.openEditor(input, "io.toro.coder.database.ui.editor.IntegrateDatabaseEditor").get();
        // The page "configuration" becomes the target of every field lookup that follows.
        form = (IntegrateDatabaseFormPage) editor.findPage("configuration");
        return editor;
    }

    /** Sets the text and waits out the form's 300 ms typing delay. */
    private void type(String textField, String value) {
        this.<Text>field(textField).setText(value);
        // The wait is 600 ms, twice the form's 300 ms delay, and spinUntil dispatches events
        // meanwhile so the delayed update runs.
        long end = System.currentTimeMillis() + 600;
        spinUntil(() -> System.currentTimeMillis() > end);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            java.lang.reflect.Field field = IntegrateDatabaseFormPage.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(form);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field surfaces as an AssertionError that names it.
            throw new AssertionError(e);
        }
    }

    /** Runs the action, which opens a dialog, and hands the dialog to the handler until it accepts it. */
    private static void withDialog(Runnable action, Predicate<Shell> handler) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 20000;
        // The array lets the poll lambda schedule itself again.
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            // Of the visible modal shells, the one that getShells lists last is taken.
            Shell dialog = Arrays.stream(display.getShells())
                    .filter(s -> s.isVisible() && (s.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL)) != 0)
                    .reduce((first, second) -> second).orElse(null);
            // Polling repeats every 100 ms while no dialog is found or the handler declines one.
            // After 20 seconds it stops quietly, so only the caller's own assertions detect a
            // dialog that never appeared.
            if ((dialog == null || !handler.test(dialog)) && System.currentTimeMillis() < end) {
                display.timerExec(100, poll[0]);
            }
        };
        // The poll is scheduled before the action because a modal dialog blocks action.run. The
        // timer then fires inside the dialog's own event loop.
        display.timerExec(100, poll[0]);
        action.run();
    }
}
