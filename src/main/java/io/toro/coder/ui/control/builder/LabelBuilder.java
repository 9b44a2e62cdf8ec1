package io.toro.coder.ui.control.builder;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The label is made at once; build returns it.
 */
public final class LabelBuilder {

    private final Label label;

    private LabelBuilder(Label label) {
        this.label = label;
    }

    public static LabelBuilder newLabel(Composite parent, int style, String text) {
        Label label = new Label(parent, style);
        label.setText(text);
        return new LabelBuilder(label);
    }

    public Label build() {
        return label;
    }
}
