package io.toro.coder.help.provider;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Gives the help context id for an element of a structured selection, or null when it has none.
 */
public interface StructuredSelectionContextProvider {

    String getContextId(Object target, IStructuredSelection selection);
}
