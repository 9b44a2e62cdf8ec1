/*
 * Makes a push button with its text at once; calls then chain setup before build returns that
 * button.
 */
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public final class ButtonBuilder extends ControlBuilder<Button> {

    private ButtonBuilder(Button button) {
        super(button);
    }

    public static ButtonBuilder newButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        return new ButtonBuilder(button);
    }

    /**
     * Listeners are added, not replaced, so calling this twice runs both.
     */
    public ButtonBuilder selectionListener(SelectionListener listener) {
        control.addSelectionListener(listener);
        return this;
    }
}
