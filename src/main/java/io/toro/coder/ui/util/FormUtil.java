package io.toro.coder.ui.util;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Label and field pairs for grid-laid form composites: the label takes one cell, the field the
 * given number of columns.
 */
public final class FormUtil {

    private FormUtil() {
    }

    /**
     * Enables or disables every control below the composite. Labels keep their state so the
     * form stays readable.
     */
    public static void enableForm(Composite composite, boolean enabled) {
        for (Control control : composite.getChildren()) {
            if (control instanceof Composite && ((Composite) control).getChildren().length > 0) {
                enableForm((Composite) control, enabled);
            } else if (!(control instanceof Label)) {
                control.setEnabled(enabled);
            }
        }
    }

    public static Text createTextField(FormToolkit toolkit, Composite parent, String label, String tooltip, int style,
            int horizontalSpan) {
        createLabel(toolkit, parent, label, tooltip);
        Text text = toolkit.createText(parent, "", style);
        return layoutField(toolkit, text, tooltip, horizontalSpan);
    }

    public static Button createCheckboxField(FormToolkit toolkit, Composite parent, String label, String tooltip,
            int horizontalSpan) {
        createLabel(toolkit, parent, label, tooltip);
        Button button = toolkit.createButton(parent, null, SWT.CHECK);
        GridDataFactory.swtDefaults().span(horizontalSpan, 1).applyTo(button);
        button.setToolTipText(tooltip);
        return button;
    }

    public static Spinner createSpinnerField(FormToolkit toolkit, Composite parent, String label, String tooltip,
            int style, int minimum, int maximum, int horizontalSpan) {
        createLabel(toolkit, parent, label, tooltip);
        Spinner spinner = new Spinner(parent, style);
        // The maximum is set first, so a minimum above the default maximum is accepted.
        spinner.setMaximum(maximum);
        spinner.setMinimum(minimum);
        toolkit.adapt(spinner);
        return layoutField(toolkit, spinner, tooltip, horizontalSpan);
    }

    public static ComboViewer createComboField(FormToolkit toolkit, Composite parent, String label, String tooltip,
            int style, int horizontalSpan) {
        createLabel(toolkit, parent, label, tooltip);
        ComboViewer viewer = new ComboViewer(parent, style);
        toolkit.adapt(viewer.getCombo());
        layoutField(toolkit, viewer.getCombo(), tooltip, horizontalSpan);
        return viewer;
    }

    /**
     * Fills one grid cell with nothing, so the following pairs stay in their columns.
     */
    public static Composite emptyContainer(Composite parent, FormToolkit toolkit) {
        Composite empty = toolkit.createComposite(parent);
        GridDataFactory.swtDefaults().hint(0, 0).applyTo(empty);
        return empty;
    }

    private static void createLabel(FormToolkit toolkit, Composite parent, String text, String tooltip) {
        Label label = toolkit.createLabel(parent, text);
        label.setToolTipText(tooltip);
        GridDataFactory.swtDefaults().applyTo(label);
    }

    private static <T extends Control> T layoutField(FormToolkit toolkit, T field, String tooltip, int horizontalSpan) {
        field.setToolTipText(tooltip);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(horizontalSpan, 1).applyTo(field);
        // Draws the flat form border around fields where the platform draws none.
        toolkit.paintBordersFor(field.getParent());
        return field;
    }
}
