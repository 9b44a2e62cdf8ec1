package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The button is made at once; each call sets up the same button, so a chain needs no final build.
 */
public final class ButtonBuilder {

    private final Button button;

    private ButtonBuilder(Button button) {
        this.button = button;
    }

    public static ButtonBuilder newButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        return new ButtonBuilder(button);
    }

    public ButtonBuilder selectionListener(SelectionListener listener) {
        button.addSelectionListener(listener);
        return this;
    }

    public ButtonBuilder layoutData(Object layoutData) {
        button.setLayoutData(layoutData);
        return this;
    }

    public Button build() {
        return button;
    }
}
