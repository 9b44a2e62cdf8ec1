package io.toro.coder.ui.text;

import io.toro.coder.ui.util.DocumentListener;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;

/**
 * Hands a document change on to the wrapped listener only once the document has been left
 * unchanged for the delay, so a burst of typing is reported once, with its last event.
 */
public class DelayedDocumentListener implements DocumentListener {

    private final int delay;
    private DocumentEvent lastEvent;
    private final Runnable notifier;

    /**
     * @param delay milliseconds without changes before the listener is told
     */
    public DelayedDocumentListener(int delay, IDocumentListener listener) {
        this.delay = delay;
        this.notifier = () -> listener.documentChanged(lastEvent);
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        lastEvent = event;
        Display display = Display.getCurrent();
        if (display == null) {
            // Not on a UI thread: there is no timer to delay with.
            notifier.run();
            return;
        }
        // Rescheduling an already scheduled runnable restarts its delay.
        display.timerExec(delay, notifier);
    }
}
