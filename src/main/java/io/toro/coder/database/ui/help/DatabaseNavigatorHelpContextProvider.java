/*
 * Maps a navigator target to a help context id: a database list or a database gets the navigator
 * database id.
 */
package io.toro.coder.database.ui.help;

import io.toro.coder.database.ui.navigator.DatabaseList;
import io.toro.coder.help.provider.StructuredSelectionContextProvider;
import io.toro.martini.database.Database;

import org.eclipse.jface.viewers.IStructuredSelection;

public class DatabaseNavigatorHelpContextProvider implements StructuredSelectionContextProvider {

	@Override
	public String getContextId(final Object target, final IStructuredSelection selection) {
		// Stays null for any other target, and the selection argument is never consulted.
		String result = null;
		if (target instanceof DatabaseList || target instanceof Database) {
			result = DatabaseHelpContexts.NAVIGATOR_DATABASE;
		}
		return result;
	}
}
