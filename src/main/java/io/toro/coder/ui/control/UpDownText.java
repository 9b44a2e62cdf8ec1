package io.toro.coder.ui.control;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A labelled single-line text whose Up and Down arrow keys are handed to listeners instead of
 * moving the caret.
 */
public class UpDownText {

    private final Text text;

    /**
     * @param fillRow when true and the parent has a grid layout, the text spans every column of
     *            the row after the label
     */
    public UpDownText(Composite parent, String label, String tooltip, boolean fillRow) {
        Label labelControl = new Label(parent, SWT.NONE);
        labelControl.setText(label);
        labelControl.setToolTipText(tooltip);
        text = new Text(parent, SWT.BORDER | SWT.SINGLE);
        text.setToolTipText(tooltip);
        int span = fillRow && parent.getLayout() instanceof GridLayout ? ((GridLayout) parent.getLayout()).numColumns - 1 : 1;
        GridDataFactory.fillDefaults().grab(fillRow, false).span(Math.max(span, 1), 1).applyTo(text);
    }

    public Control getControl() {
        return text;
    }

    public void addUpListener(Listener listener) {
        addArrowListener(SWT.ARROW_UP, listener);
    }

    public void addDownListener(Listener listener) {
        addArrowListener(SWT.ARROW_DOWN, listener);
    }

    private void addArrowListener(int keyCode, Listener listener) {
        text.addListener(SWT.KeyDown, e -> {
            if (e.keyCode == keyCode && e.stateMask == 0) {
                e.doit = false;
                listener.handleEvent(e);
            }
        });
    }
}
