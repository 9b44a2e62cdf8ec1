/*
 * Makes a label with the caller's SWT style bits and text, then hands it to the shared builder for
 * layout data and build.
 */
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class LabelBuilder extends ControlBuilder<Label> {

    private LabelBuilder(Label label) {
        super(label);
    }

    public static LabelBuilder newLabel(Composite parent, int style, String text) {
        Label label = new Label(parent, style);
        label.setText(text);
        return new LabelBuilder(label);
    }
}
