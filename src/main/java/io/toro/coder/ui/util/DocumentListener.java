package io.toro.coder.ui.util;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;

/**
 * An {@link IDocumentListener} that can be written as a lambda: only documentChanged is needed.
 */
@FunctionalInterface
public interface DocumentListener extends IDocumentListener {

    @Override
    default void documentAboutToBeChanged(DocumentEvent event) {
    }
}
