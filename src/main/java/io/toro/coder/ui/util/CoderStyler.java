package io.toro.coder.ui.util;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Stylers for {@link StyledString} labels.
 */
public final class CoderStyler {

    private CoderStyler() {
    }

    /**
     * A null colour leaves the text in the viewer's own colour.
     */
    public static Styler getColorStyler(Color color) {
        return new Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                textStyle.foreground = color;
            }
        };
    }

    /**
     * The theme's qualifier colour, a gray for secondary text.
     */
    public static Styler getGrayStyler() {
        return StyledString.QUALIFIER_STYLER;
    }
}
