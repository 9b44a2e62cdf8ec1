package io.toro.coder.ui.util;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;

/**
 * Makes JFace actions that run a {@link Runnable}.
 */
public final class ActionUtil {

    private ActionUtil() {
    }

    /**
     * The style is an SWT button style: SWT.CHECK and SWT.RADIO give toggle actions, anything else
     * a push action.
     */
    public static Action createAction(String id, String text, ImageDescriptor image, int style, Runnable run) {
        int actionStyle = (style & SWT.CHECK) != 0 ? IAction.AS_CHECK_BOX
                : (style & SWT.RADIO) != 0 ? IAction.AS_RADIO_BUTTON : IAction.AS_PUSH_BUTTON;
        Action action = new Action(text, actionStyle) {
            @Override
            public void run() {
                run.run();
            }
        };
        action.setId(id);
        action.setImageDescriptor(image);
        return action;
    }

    /**
     * Collects a push action's image and behaviour before it is made.
     */
    public static class ActionBuilder {

        private final String text;
        private ImageDescriptor image;
        private Runnable onRun;

        public ActionBuilder(String text) {
            this.text = text;
        }

        public ActionBuilder setImage(ImageDescriptor image) {
            this.image = image;
            return this;
        }

        public ActionBuilder onRun(Runnable onRun) {
            this.onRun = onRun;
            return this;
        }

        public Action build() {
            return createAction(null, text, image, SWT.PUSH, onRun);
        }
    }
}
