/*
 * Checks that a tip is shown only once. The test clears the stored preference for
 * "editor_hotkeys", asks for the tip twice, and counts the tip dialogs, which a repeating display
 * timer closes as they appear.
 */
package io.toro.coder.tip.ui;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class TipUIPluginWorkbenchTest {

    private final Display display = Display.getCurrent();

    private int shown;

    /** Closes and counts open tip dialogs every 50 ms (also inside a dialog's own event loop). */
    private void closeTips() {
        for (Shell shell : display.getShells()) {
            if ("Tip".equals(shell.getText()) && shell.isVisible()) {
                shown++;
                shell.close();
            }
        }
        display.timerExec(50, this::closeTips);
    }

    private void spin() {
        // Runs the event loop for one second so that a tip and the closing timer both get their
        // turn.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    @Test
    public void tipShowsOnce() {
        // Forgets that this tip was shown, so the first request may show it.
        InstanceScope.INSTANCE.getNode("io.toro.coder.tip.ui").remove("editor_hotkeys");
        closeTips();
        // "no_such_tip" is passed beside a real tip; the count expects only the real one to
        // appear.
        TipUIPlugin.suggestTips(false, new String[] { "editor_hotkeys", "no_such_tip" });
        spin();
        // Asks for the same tip again, which is expected not to show.
        TipUIPlugin.suggestTips(false, new String[] { "editor_hotkeys" });
        spin();
        // A negative delay removes the pending timer.
        display.timerExec(-1, this::closeTips);
        assertEquals(1, shown);
    }
}
