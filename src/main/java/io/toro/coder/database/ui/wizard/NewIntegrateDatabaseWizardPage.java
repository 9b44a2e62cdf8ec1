/*
 * A wizard page that collects a connected Integrate instance from a combo and a new database name.
 * Both the combo's selection listener and the name field's modify listener call validatePage.
 * validatePage requires an instance, a non-blank name, and no existing database of that name on
 * the instance, and sets the page error message to match. Up and Down arrows in the name field
 * move the combo selection with wraparound, which feeds back through the selection listener into
 * selectedInstance. The getters read the field and the text widget, so they are usable only after
 * createPage has run.
 */
package io.toro.coder.database.ui.wizard;

import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.database.ui.help.DatabaseHelpContexts;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.UpDownText;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.integrate.core.database.Database;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class NewIntegrateDatabaseWizardPage extends AbstractCoderWizardPage {

    private IntegrateDatabaseManager databaseManager;
    /**
     * Starts as the wizard's preselection and afterwards follows the combo; null means nothing is
     * chosen, which validatePage reports.
     */
    private IntegrateInstance selectedInstance;
    private Text databaseNameText;

    protected NewIntegrateDatabaseWizardPage(IntegrateDatabaseManager databaseManager,
                                             IntegrateInstance selectedInstance) {
        super("Create", "Create Database", null);
        this.databaseManager = databaseManager;
        this.selectedInstance = selectedInstance;
    }

    protected Composite createPage(Composite parent) {
        Composite container = CompositeBuilder.newComposite(parent).build();
        GridLayoutFactory.fillDefaults()
                         .numColumns(3)
                         .applyTo(container);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(container);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(container, DatabaseHelpContexts.NEW_DATABASE_CONNECTION_WIZARD);

        // instance
        LabelBuilder.newLabel(container, SWT.NONE, "Integrate Instance:").build();
        final ComboViewer instanceViewer = new ComboViewer(container, SWT.READ_ONLY);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(instanceViewer.getCombo());
        instanceViewer.setContentProvider(ArrayContentProvider.getInstance());
        instanceViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((IntegrateInstance) element).getName();
            }

            @Override
            public Image getImage(Object element) {
                return CoderUIPlugin.getImage(Images.SERVER);
            }
        });
        // Only connected instances are offered. The list is captured once, so the combo and the
        // arrow cycling do not follow later connection changes.
        final List<IntegrateInstance> instances = getCoderWizard().getIntegrateInstanceStore().getInstances().stream()
                                                                           .filter(IntegrateInstance::isConnected)
                                                                           .collect(Collectors.toList());
        instanceViewer.setInput(instances);
        if (!instances.isEmpty() && !instances.contains(selectedInstance)) {
            // The first connected instance replaces an instance passed in from the wizard only
            // when that one is not offered.
            this.selectedInstance = instances.get(0);
            // This selection is made before the listener is attached, so validation for it comes
            // from the explicit validatePage call at the end.
            instanceViewer.setSelection(new StructuredSelection(selectedInstance));
        }
        // From here on, every change to the combo selection, including those made by the arrow
        // keys, updates selectedInstance and revalidates.
        instanceViewer.addSelectionChangedListener(e -> {
            this.selectedInstance = (IntegrateInstance) instanceViewer.getStructuredSelection().getFirstElement();
            validatePage();
        });

        // database name
        UpDownText upDownNameText = new UpDownText(container, "Name:", "Pressing Up or Down arrows while editing the name changes the instance", true);
        databaseNameText = (Text) upDownNameText.getControl();
        upDownNameText.addUpListener(e -> {
            if (instances.isEmpty()) {
                return;
            }
            Object selection = instanceViewer.getStructuredSelection().getFirstElement();
            // indexOf gives -1 when nothing is selected. The pre-decrement then gives -2, which
            // wraps to the last instance. With three instances and index 0, -1 also wraps to index
            // 2.
            int index = instances.indexOf(selection);
            instanceViewer.setSelection(new StructuredSelection(--index < 0 ? instances.get(instances.size() - 1) : instances.get(index)));
        });
        upDownNameText.addDownListener(e -> {
            if (instances.isEmpty()) {
                return;
            }
            Object selection = instanceViewer.getStructuredSelection().getFirstElement();
            // With three instances, index 2 increments to 3, which is not below the size and wraps
            // to index 0; a missing selection (-1) increments to 0, the first instance.
            int index = instances.indexOf(selection);
            instanceViewer.setSelection(new StructuredSelection(++index >= instances.size() ? instances.get(0) : instances.get(index)));
        });
        databaseNameText.addModifyListener(e -> validatePage());

        // Applied now that the listener is attached, so a kept preselection also shows in the
        // combo.
        if (selectedInstance != null) {
            instanceViewer.setSelection(new StructuredSelection(selectedInstance));
        }
        // Runs once at build time, so the page opens showing an error until a name is entered.
        validatePage();

        return container;
    }

    private void validatePage() {
        if (selectedInstance == null) {
            updateErrorMessage("Choose an Integrate instance");
        } else if (StringUtils.isBlank(getDatabaseName())) {
            updateErrorMessage("Name cannot be blank");
        } else if (selectedInstance != null && !StringUtils.isBlank(getDatabaseName())) {
            // Runs on every keystroke in a non-blank name, so the manager is queried once per
            // edit.
            Optional<Database> database = databaseManager.getDatabase(selectedInstance.getName(), getDatabaseName());
            if (database.isPresent()) {
                updateErrorMessage("A database with that name already exist");
            } else {
                updateErrorMessage(null);
            }
        } else {
            updateErrorMessage(null);
        }
    }

    public IntegrateInstance getSelectedInstance() {
        return selectedInstance;
    }

    public String getDatabaseName() {
        // The widget is created in createPage, so calling this earlier fails on a null field.
        return databaseNameText.getText();
    }

    @Override
    protected void setFocus() {
        databaseNameText.setFocus();
    }
}
