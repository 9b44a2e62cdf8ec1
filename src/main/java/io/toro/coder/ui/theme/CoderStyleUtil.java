package io.toro.coder.ui.theme;

import org.eclipse.swt.widgets.Control;

/**
 * Styling shared by the IDE's controls.
 */
public final class CoderStyleUtil {

    private CoderStyleUtil() {
    }

    /**
     * Flat buttons take the background of the area they sit in instead of their own.
     */
    public static void styleFlatButton(Control control) {
        control.setBackground(control.getParent().getBackground());
    }
}
