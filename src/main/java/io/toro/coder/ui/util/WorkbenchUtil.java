package io.toro.coder.ui.util;

import java.util.Optional;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Calls on the active workbench page; they run on the UI thread.
 */
public final class WorkbenchUtil {

    private WorkbenchUtil() {
    }

    /**
     * Opens (or activates) the editor with the given id on the input. When it cannot be opened, the
     * failure is logged and shown, and the result is empty.
     */
    public static Optional<IEditorPart> openEditor(IEditorInput input, String editorId) {
        try {
            return Optional.ofNullable(getActivePage().openEditor(input, editorId));
        } catch (PartInitException e) {
            StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG | StatusManager.SHOW);
            return Optional.empty();
        }
    }

    public static Optional<IEditorPart> getActiveEditor() {
        IWorkbenchPage page = getActivePage();
        return Optional.ofNullable(page == null ? null : page.getActiveEditor());
    }

    private static IWorkbenchPage getActivePage() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        return window == null ? null : window.getActivePage();
    }
}
