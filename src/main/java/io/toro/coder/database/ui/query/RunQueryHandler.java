/*
 * Runs the query of the active editor when that editor is a query editor; with no editor or any
 * other kind, the command does nothing. When the trigger was an SWT Selection event, such as a
 * click rather than a key press, it also suggests the editor hotkeys tip.
 */
package io.toro.coder.database.ui.query;

import io.toro.coder.tip.ui.TipUIPlugin;
import io.toro.coder.ui.util.WorkbenchUtil;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;

public class RunQueryHandler extends AbstractHandler {
	
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final Function<IEditorPart, AbstractQueryEditor<?, ?, ?>> toQueryEditor = (IEditorPart editor) -> {
			// Returns null for non-query editors, which Optional.map turns into empty, so
			// ifPresent skips them.
			AbstractQueryEditor<?, ?, ?> queryEditor = null;
			if (editor instanceof AbstractQueryEditor<?,?,?>) {
				queryEditor = ((AbstractQueryEditor<?,?,?>)editor);
			}
			return queryEditor;
		};
		final Consumer<AbstractQueryEditor<?,?,?>> runQuery = (AbstractQueryEditor<?,?,?> editor) -> {
			editor.doQuery();
			if (event.getTrigger() instanceof Event
				&& ((Event)event.getTrigger()).type == SWT.Selection) {
				TipUIPlugin.suggestTips(false, new String[] { "editor_hotkeys" });
			}
		};
		WorkbenchUtil.getActiveEditor().<AbstractQueryEditor<?,?,?>>map(toQueryEditor).ifPresent(runQuery);
		
		return null;
	}
}
