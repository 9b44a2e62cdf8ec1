/*
 * Makes a plain composite under the parent; layout sets its layout and returns the builder for
 * chaining, and build returns the composite.
 */
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public final class CompositeBuilder extends ControlBuilder<Composite> {

    private CompositeBuilder(Composite composite) {
        super(composite);
    }

    public static CompositeBuilder newComposite(Composite parent) {
        return new CompositeBuilder(new Composite(parent, SWT.NONE));
    }

    /**
     * Replaces any earlier layout.
     */
    public CompositeBuilder layout(Layout layout) {
        control.setLayout(layout);
        return this;
    }
}
