package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * The composite is made at once; each call sets up the same composite.
 */
public final class CompositeBuilder {

    private final Composite composite;

    private CompositeBuilder(Composite composite) {
        this.composite = composite;
    }

    public static CompositeBuilder newComposite(Composite parent) {
        return new CompositeBuilder(new Composite(parent, SWT.NONE));
    }

    public CompositeBuilder layout(Layout layout) {
        composite.setLayout(layout);
        return this;
    }

    public CompositeBuilder layoutData(Object layoutData) {
        composite.setLayoutData(layoutData);
        return this;
    }

    public Composite build() {
        return composite;
    }
}
