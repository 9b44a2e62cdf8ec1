package io.toro.coder.ui.util;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * A {@link SelectionListener} that can be written as a lambda: only widgetSelected is needed.
 */
@FunctionalInterface
public interface ISelectionListener extends SelectionListener {

    @Override
    default void widgetDefaultSelected(SelectionEvent e) {
    }
}
