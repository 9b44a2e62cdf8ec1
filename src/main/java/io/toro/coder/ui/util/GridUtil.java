package io.toro.coder.ui.util;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Shows and hides controls in a grid layout, taking their space away while hidden.
 */
public final class GridUtil {

    private GridUtil() {
    }

    public static void include(Control control) {
        setExcluded(control, false);
    }

    public static void exclude(Control control) {
        setExcluded(control, true);
    }

    /**
     * A control without grid data gets a default one to carry the flag.
     */
    public static void setExcluded(Control control, boolean excluded) {
        GridData data = control.getLayoutData() instanceof GridData ? (GridData) control.getLayoutData() : new GridData();
        data.exclude = excluded;
        control.setLayoutData(data);
        control.setVisible(!excluded);
        control.requestLayout();
    }
}
