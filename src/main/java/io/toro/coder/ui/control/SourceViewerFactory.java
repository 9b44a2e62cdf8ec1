package io.toro.coder.ui.control;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;

/**
 * Gives a source viewer embedded in a form the editing keys and context menu a text editor has.
 */
public final class SourceViewerFactory {

    private SourceViewerFactory() {
    }

    /**
     * Adds a Cut/Copy/Paste/Select All context menu, Ctrl+A for select all and Ctrl+Space for
     * content assist.
     */
    public static void addBasicSourceViewerActions(SourceViewer viewer) {
        MenuManager menuManager = new MenuManager();
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(menu -> fillMenu(viewer, menu));
        viewer.getTextWidget().setMenu(menuManager.createContextMenu(viewer.getTextWidget()));
        viewer.getTextWidget().addDisposeListener(e -> menuManager.dispose());
        viewer.appendVerifyKeyListener(keyOperations(viewer, ' ', ISourceViewer.CONTENTASSIST_PROPOSALS,
                'a', ITextOperationTarget.SELECT_ALL));
    }

    /**
     * Adds Ctrl+Z for undo and Ctrl+Y for redo, with an undo history when the viewer has none.
     */
    public static void supportUndo(SourceViewer viewer) {
        if (viewer.getUndoManager() == null) {
            TextViewerUndoManager undoManager = new TextViewerUndoManager(100);
            viewer.setUndoManager(undoManager);
            undoManager.connect(viewer);
        }
        viewer.appendVerifyKeyListener(keyOperations(viewer, 'z', ITextOperationTarget.UNDO,
                'y', ITextOperationTarget.REDO));
    }

    private static void fillMenu(SourceViewer viewer, IMenuManager menu) {
        if (viewer.getUndoManager() != null) {
            menu.add(operation(viewer, "&Undo", ITextOperationTarget.UNDO));
            menu.add(operation(viewer, "&Redo", ITextOperationTarget.REDO));
            menu.add(new Separator());
        }
        menu.add(operation(viewer, "Cu&t", ITextOperationTarget.CUT));
        menu.add(operation(viewer, "&Copy", ITextOperationTarget.COPY));
        menu.add(operation(viewer, "&Paste", ITextOperationTarget.PASTE));
        menu.add(new Separator());
        menu.add(operation(viewer, "Select &All", ITextOperationTarget.SELECT_ALL));
    }

    private static Action operation(SourceViewer viewer, String text, int operation) {
        Action action = new Action(text) {
            @Override
            public void run() {
                viewer.doOperation(operation);
            }
        };
        action.setEnabled(viewer.canDoOperation(operation));
        return action;
    }

    /**
     * Runs the first operation on Ctrl+firstKey and the second on Ctrl+secondKey, and consumes
     * the key when it ran.
     */
    private static VerifyKeyListener keyOperations(SourceViewer viewer, char firstKey, int firstOperation,
            char secondKey, int secondOperation) {
        return (VerifyEvent e) -> {
            if (e.stateMask != SWT.MOD1) {
                return;
            }
            int operation = e.keyCode == firstKey ? firstOperation
                    : e.keyCode == secondKey ? secondOperation : -1;
            if (operation != -1 && viewer.canDoOperation(operation)) {
                viewer.doOperation(operation);
                e.doit = false;
            }
        };
    }
}
