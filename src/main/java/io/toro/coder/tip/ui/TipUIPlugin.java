package io.toro.coder.tip.ui;

import io.toro.coder.ui.CoderUIPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Tips shown to the user once each; their texts are in the tips.properties bundle beside this class.
 */
public final class TipUIPlugin {

    private static final String PREFERENCE_NODE = "io.toro.coder.tip.ui";

    private static final ResourceBundle tips = ResourceBundle.getBundle(TipUIPlugin.class.getPackageName() + ".tips");

    private TipUIPlugin() {
    }

    /**
     * Shows the texts of the given tips in one dialog, after the current UI event. A tip already
     * shown in this workspace is left out unless force is true; unknown ids are ignored.
     */
    public static void suggestTips(boolean force, String[] tipIds) {
        IEclipsePreferences shown = InstanceScope.INSTANCE.getNode(PREFERENCE_NODE);
        List<String> texts = new ArrayList<>();
        for (String tipId : tipIds) {
            if (tips.containsKey(tipId) && (force || !shown.getBoolean(tipId, false))) {
                texts.add(tips.getString(tipId));
                shown.putBoolean(tipId, true);
            }
        }
        if (texts.isEmpty()) {
            return;
        }
        try {
            shown.flush();
        } catch (BackingStoreException e) {
            StatusManager.getManager().handle(new Status(IStatus.WARNING, CoderUIPlugin.PLUGIN_ID, "Shown tips were not saved", e));
        }
        Display display = Display.getDefault();
        display.asyncExec(() -> MessageDialog.openInformation(display.getActiveShell(), "Tip", String.join("\n\n", texts)));
    }
}
