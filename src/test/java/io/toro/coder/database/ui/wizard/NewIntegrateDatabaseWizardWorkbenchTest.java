/*
 * Drives the New Database wizard and its name validator inside the running workbench, against the
 * instance "local", which must be connected before any check runs. The wizard test subclasses the
 * wizard to swap in a store of chosen instances and opens a dialog that does not block. It then
 * feeds the name field key events and text, reading back the page's error message and selected
 * instance. Test instances are built by reflection on IntegrateInstance's declared constructor and
 * methods, and a connected one is disconnected at the end. Finishing the wizard is expected to
 * open an editor on the new database.
 */
package io.toro.coder.database.ui.wizard;

import static io.toro.coder.database.ui.SwtTestUtil.spinUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.database.ui.DatabaseMessages;
import io.toro.coder.database.ui.editor.IntegrateDatabaseEditorInput;
import io.toro.coder.database.ui.navigator.DatabaseList;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.messages.Messages;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** The New Database wizard and the name validator in the started workbench, on the instance "local". */
public class NewIntegrateDatabaseWizardWorkbenchTest {

    /**
     * The store comes from the bundle's services, and local() reads "local" from it. The wizard
     * itself uses the store built in open instead.
     */
    private final IntegrateInstanceStore store = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
    /**
     * Needs an active workbench window when the test object is created, so the test must run in
     * the started workbench.
     */
    private final IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

    @Test
    public void pageValidatesCyclesConnectedInstancesAndOpensTheEditor() throws Exception {
        IntegrateInstance local = local();
        IntegrateInstance offline = instance("offline", false);
        IntegrateInstance second = instance("second", true);
        // With only an unconnected instance and no selection, the page is expected to have no
        // instance to offer and to say so as its error.
        NewIntegrateDatabaseWizardPage none = open(List.of(offline), null);
        assertEquals("Choose an Integrate instance", none.getErrorMessage());
        // Closes this first dialog so it does not stay open under the next one.
        none.getWizard().getContainer().getShell().close();

        // Opened on the Databases node of "second", the page starts on that instance.
        NewIntegrateDatabaseWizardPage page = open(List.of(local, offline, second), "second");
        assertSame(second, page.getSelectedInstance());
        // The first Text child of the page's top composite is taken as the name field; get() fails
        // the test if there is none.
        Text name = (Text) Arrays.stream(((Composite) page.getControl()).getChildren()).filter(Text.class::isInstance)
                .findFirst().get();
        // The blank-name error is already shown before anything is typed.
        assertEquals("Name cannot be blank", page.getErrorMessage());
        // Down from the last instance wraps to the first, and up from the first (below) wraps back
        // to the last. The keys go to the name field, not to a list.
        press(name, SWT.ARROW_DOWN);
        assertSame(local, page.getSelectedInstance());
        name.setText("internal");
        // "internal" is expected to be an existing database of "local", which is the selected
        // instance now.
        assertEquals("A database with that name already exist", page.getErrorMessage());
        name.setText("orders");
        assertNull(page.getErrorMessage());
        press(name, SWT.ARROW_UP);
        assertSame(second, page.getSelectedInstance());
        press(name, SWT.ARROW_DOWN);
        assertSame(local, page.getSelectedInstance());

        // a help request on the page (? or the help key) shows its context in the dialog's tray
        page.getControl().notifyListeners(SWT.Help, new Event());
        // Pumps events until the dialog's help tray has opened.
        spinUntil(() -> ((WizardDialog) page.getWizard().getContainer()).getTray() != null);

        assertTrue(page.getWizard().performFinish());
        // The cast holds only if finishing made the new database's editor the active one.
        IntegrateDatabaseEditorInput input = (IntegrateDatabaseEditorInput) workbenchPage.getActiveEditor().getEditorInput();
        assertEquals(new IntegrateDatabaseEditorInput("local", "orders"), input);
        assertTrue(input.isNewDatabase());
        page.getWizard().getContainer().getShell().close();
        // Passing false closes the editors without saving.
        workbenchPage.closeAllEditors(false);
        // Undoes the connect that instance() made for "second".
        invoke(second, "disconnect");
    }

    @Test
    public void nameChecksRunInOrderBlankLengthDuplicatePattern() {
        local();
        DatabaseNameValidator validator = CoderServiceUtil.getBundleService(DatabaseNameValidator.class);
        // A name made only of whitespace counts as blank.
        assertEquals(Messages.cannotBeBlank(Messages.name()), validator.apply("local", " "));
        // This name is 31 characters long and also contains spaces. The length message still wins,
        // so length is checked before the allowed characters.
        assertEquals(Messages.maximumLengthIs(30), validator.apply("local", "a name with spaces over 30 long"));
        assertEquals(Messages.onlyAlphanumHyphen(Messages.name()), validator.apply("local", "a.b"));
        assertEquals(DatabaseMessages.dbNameExists(), validator.apply("local", "internal"));
        // Hyphens, underscores and digits are accepted, and no database of this name exists on
        // "local".
        assertNull(validator.apply("local", "order-lines_2"));
    }

    /**
     * Looks up "local" in the bundle's store, failing if it is absent, then pumps events until it
     * is connected.
     */
    private IntegrateInstance local() {
        IntegrateInstance local = store.getInstanceByName("local").get();
        spinUntil(local::isConnected);
        return local;
    }

    /** The wizard on a store of the given instances, opened on the Databases node of the named one. */
    private NewIntegrateDatabaseWizardPage open(List<IntegrateInstance> instances, String selected) {
        // The anonymous store answers only from the given list; a lookup by name returns the first
        // match or an empty Optional.
        IntegrateInstanceStore instanceStore = new IntegrateInstanceStore() {
            @Override
            public List<IntegrateInstance> getInstances() {
                return instances;
            }

            @Override
            public Optional<IntegrateInstance> getInstanceByName(String name) {
                return instances.stream().filter(instance -> instance.getName().equals(name)).findFirst();
            }
        };
        // Overriding getIntegrateInstanceStore makes the wizard read the test's store rather than
        // the bundle's.
        NewIntegrateDatabaseWizard wizard = new NewIntegrateDatabaseWizard() {
            @Override
            public IntegrateInstanceStore getIntegrateInstanceStore() {
                return instanceStore;
            }
        };
        // A DatabaseList on the named project gives the selection the wizard starts from. A null
        // name gives an empty selection instead.
        wizard.init(PlatformUI.getWorkbench(), selected == null ? StructuredSelection.EMPTY
                : new StructuredSelection(new DatabaseList(ResourcesPlugin.getWorkspace().getRoot().getProject(selected))));
        WizardDialog dialog = new WizardDialog(workbenchPage.getWorkbenchWindow().getShell(), wizard);
        // Without this, open would block in the dialog's own event loop, and the test could not go
        // on to drive the page.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return (NewIntegrateDatabaseWizardPage) wizard.getStartingPage();
    }

    /**
     * Sends a KeyDown straight to the field's listeners, so no real keyboard input or focus is
     * needed.
     */
    private static void press(Text text, int keyCode) {
        Event event = new Event();
        event.keyCode = keyCode;
        text.notifyListeners(SWT.KeyDown, event);
    }

    /**
     * Calls the declared (String, Path) constructor by reflection, passing a fresh temporary
     * folder whose name starts with the instance name. It then connects the instance when asked.
     */
    private static IntegrateInstance instance(String name, boolean connected) throws Exception {
        Constructor<IntegrateInstance> constructor = IntegrateInstance.class.getDeclaredConstructor(String.class, Path.class);
        constructor.setAccessible(true);
        IntegrateInstance instance = constructor.newInstance(name, Files.createTempDirectory(name));
        if (connected) {
            invoke(instance, "connect");
        }
        return instance;
    }

    /**
     * Runs a declared no-argument method by name. An exception thrown inside it reaches the caller
     * wrapped in InvocationTargetException.
     */
    private static void invoke(IntegrateInstance instance, String method) throws Exception {
        Method declared = IntegrateInstance.class.getDeclaredMethod(method);
        declared.setAccessible(true);
        declared.invoke(instance);
    }
}
