/*
 * A wizard titled "New Database" with a single page. init runs before addPages: when the first
 * selected element is a DatabaseList, init resolves that list's project name to an
 * IntegrateInstance. addPages then hands that instance to the page as a preselection.
 * performFinish creates nothing itself; it opens the database editor for the chosen instance name
 * and database name, with the input flagged as a new database.
 */
package io.toro.coder.database.ui.wizard;

import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.database.ui.editor.IntegrateDatabaseEditorInput;
import io.toro.coder.database.ui.navigator.DatabaseList;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.coder.ui.wizard.AbstractCoderWizard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewIntegrateDatabaseWizard extends AbstractCoderWizard {

    private NewIntegrateDatabaseWizardPage page;
    /**
     * Remains null unless init found a DatabaseList, in which case the page falls back to a
     * connected instance.
     */
    private IntegrateInstance selectedInstance;

    public NewIntegrateDatabaseWizard() {
        super("New Database", CoderUIPlugin.getImageDescriptor(Images.DATABASE_WIZARD));
    }

    @Override
    public void addPages() {
        addPage(page = new NewIntegrateDatabaseWizardPage(getService(IntegrateDatabaseManager.class), selectedInstance));
    }

    @Override
    public void init(IWorkbench workbench,
                     IStructuredSelection selection) {
        super.init(workbench, selection);
        if (selection.getFirstElement() instanceof DatabaseList) {
            DatabaseList databaseList = (DatabaseList) selection.getFirstElement();
            // The Optional is unwrapped with get, so a project name that matches no stored
            // instance throws NoSuchElementException here.
            selectedInstance = getIntegrateInstanceStore().getInstanceByName(databaseList.getIntegrateInstanceProject().getName()).get();
        }
    }

    @Override
    public boolean performFinish() {
        // Relies on the page's own validation to have ensured an instance is chosen; a null
        // selection would fail at getName.
        IntegrateDatabaseEditorInput input = new IntegrateDatabaseEditorInput(page.getSelectedInstance().getName(), page.getDatabaseName());
        input.setNewDatabase(true);
        WorkbenchUtil.openEditor(input, "io.toro.coder.database.ui.editor.IntegrateDatabaseEditor");
        return true;
    }
}
