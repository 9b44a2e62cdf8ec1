package io.toro.coder.ui.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.texteditor.IElementStateListener;

/**
 * Base editor of a file shown through controls rather than as text. The part is injected from its
 * site's context before doInit, the file's document comes from editorSupport, and a save writes
 * the document back to the file after beforeSave has filled it. Subclasses report unsaved edits
 * through setDirty.
 */
public abstract class AbstractCoderEditor extends EditorPart {

    protected final EditorSupport editorSupport = new EditorSupport();

    private IEclipseContext context;

    private Control control;

    private boolean dirty;

    @Override
    public final void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        context = site.getService(IEclipseContext.class);
        ContextInjectionFactory.inject(this, context);
        doInit(site, input);
    }

    /**
     * Runs after injection. Throws when the input cannot be edited here.
     */
    public abstract void doInit(IEditorSite site, IEditorInput input) throws PartInitException;

    protected abstract Control doCreatePartControl(Composite parent);

    /**
     * Called when the file was moved (moved true, with the document of the new file) or its
     * content was replaced from outside (moved false).
     */
    protected abstract void handleEditorInputChanged(IEditorInput input, IDocument document, boolean moved);

    /**
     * Fills the document before it is written.
     */
    protected abstract void beforeSave(IProgressMonitor monitor);

    @Override
    public final void createPartControl(Composite parent) {
        control = doCreatePartControl(parent);
    }

    @Override
    public void setFocus() {
        control.setFocus();
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        beforeSave(monitor);
        try {
            editorSupport.saveDocument(monitor, getEditorInput());
            setDirty(false);
        } catch (CoreException e) {
            StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
        }
    }

    @Override
    public void doSaveAs() {
        // Never called: isSaveAsAllowed is false.
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    protected void setDirty(boolean dirty) {
        if (this.dirty != dirty) {
            this.dirty = dirty;
            firePropertyChange(PROP_DIRTY);
        }
    }

    @Override
    public void dispose() {
        editorSupport.dispose();
        if (context != null) {
            ContextInjectionFactory.uninject(this, context);
        }
        super.dispose();
    }

    /**
     * Connects the editor input to a shared file buffer and follows the file's moves, deletion and
     * outside changes.
     */
    protected class EditorSupport implements IElementStateListener {

        /**
         * Made with the first document, so an editor that never opened a file needs no workspace.
         */
        private TextFileDocumentProvider provider;

        private IEditorInput connected;

        public IDocument createDocument(IEditorInput input) throws CoreException {
            if (provider == null) {
                provider = new TextFileDocumentProvider();
                provider.addElementStateListener(this);
            }
            provider.connect(input);
            if (connected != null) {
                provider.disconnect(connected);
            }
            connected = input;
            return provider.getDocument(input);
        }

        public void saveDocument(IProgressMonitor monitor, IEditorInput input) throws CoreException {
            provider.saveDocument(monitor, input, provider.getDocument(input), true);
        }

        void dispose() {
            if (connected != null) {
                provider.removeElementStateListener(this);
                provider.disconnect(connected);
                connected = null;
            }
        }

        @Override
        public void elementMoved(Object originalElement, Object movedElement) {
            if (originalElement.equals(connected)) {
                asyncExec(() -> {
                    if (movedElement instanceof IEditorInput) {
                        IEditorInput input = (IEditorInput) movedElement;
                        handleEditorInputChanged(input, createDocument(input), true);
                    } else {
                        close();
                    }
                });
            }
        }

        @Override
        public void elementDeleted(Object element) {
            if (element.equals(connected)) {
                asyncExec(this::close);
            }
        }

        @Override
        public void elementContentReplaced(Object element) {
            if (element.equals(connected)) {
                asyncExec(() -> handleEditorInputChanged(connected, provider.getDocument(connected), false));
            }
        }

        @Override
        public void elementDirtyStateChanged(Object element, boolean isDirty) {
            // The document is only filled just before a save, so its dirty state says nothing.
        }

        @Override
        public void elementContentAboutToBeReplaced(Object element) {
            // Only the replacement itself is followed.
        }

        private void close() {
            getSite().getPage().closeEditor(AbstractCoderEditor.this, false);
        }

        /**
         * The provider reports from the thread that changed the file; the editor is updated on the
         * UI thread, unless it was closed meanwhile.
         */
        private void asyncExec(CoreRunnable runnable) {
            getSite().getShell().getDisplay().asyncExec(() -> {
                if (connected == null) {
                    return;
                }
                try {
                    runnable.run();
                } catch (CoreException e) {
                    StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
                }
            });
        }
    }

    private interface CoreRunnable {
        void run() throws CoreException;
    }
}
