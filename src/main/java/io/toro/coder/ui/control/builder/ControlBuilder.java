package io.toro.coder.ui.control.builder;

import org.eclipse.swt.widgets.Control;

/**
 * The control is made at once; each call sets up the same control, and build returns it.
 */
public class ControlBuilder<T extends Control> {

    protected final T control;

    ControlBuilder(T control) {
        this.control = control;
    }

    public ControlBuilder<T> layoutData(Object layoutData) {
        control.setLayoutData(layoutData);
        return this;
    }

    public T build() {
        return control;
    }
}
