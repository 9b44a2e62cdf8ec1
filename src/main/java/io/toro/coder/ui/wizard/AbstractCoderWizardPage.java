package io.toro.coder.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the pages of {@link AbstractCoderWizard}s: subclasses build their controls in createPage.
 */
public abstract class AbstractCoderWizardPage extends WizardPage {

    protected AbstractCoderWizardPage(String pageName, String title, String description) {
        super(pageName, title, null);
        setDescription(description);
    }

    protected abstract Composite createPage(Composite parent);

    @Override
    public void createControl(Composite parent) {
        setControl(createPage(parent));
    }

    /**
     * Shows the message as the page's error; the page is complete only without one.
     */
    protected void updateErrorMessage(String message) {
        setErrorMessage(message);
        setPageComplete(message == null);
    }

    /**
     * Called whenever the page is shown; the default focuses the page's control.
     */
    protected void setFocus() {
        getControl().setFocus();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            setFocus();
        }
    }

    public AbstractCoderWizard getCoderWizard() {
        return (AbstractCoderWizard) getWizard();
    }
}
