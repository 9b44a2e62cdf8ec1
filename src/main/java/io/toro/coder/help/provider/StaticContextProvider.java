/*
 * Supplies a help context that never changes: the id is fixed at construction and looked up in the
 * help system on every request, whatever the target.
 */
package io.toro.coder.help.provider;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;

/**
 * Always gives the help context with one fixed id.
 */
public class StaticContextProvider implements IContextProvider {

    private final String contextId;

    public StaticContextProvider(String contextId) {
        this.contextId = contextId;
    }

    @Override
    public int getContextChangeMask() {
        // NONE tells the help system that the context does not follow selection or focus changes.
        return NONE;
    }

    @Override
    public IContext getContext(Object target) {
        return HelpSystem.getContext(contextId);
    }

    @Override
    public String getSearchExpression(Object target) {
        return null;
    }
}
