/*
 * Property tester for isSchemaTableSelection: true when the first path of a non-empty tree
 * selection ends in a table element and has a JDBC database as its third segment.
 */
package io.toro.coder.database.ui.navigator;

import io.toro.coder.database.ui.sql.TableElement;
import io.toro.martini.database.JdbcDatabase;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;

public class SchemaTableTester extends PropertyTester {

	private static final String IS_SCHEMA_TABLE="isSchemaTableSelection";
	
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		boolean result=false;
		if (receiver instanceof ITreeSelection && property!=null)
			switch (property) {
				case IS_SCHEMA_TABLE:
					ITreeSelection selection = (ITreeSelection)receiver;
					if (!selection.isEmpty()) {
						// Only the first selected path is checked, so the other paths of a
						// multi-selection are ignored.
						TreePath path = selection.getPaths()[0];
						if (path.getLastSegment() instanceof TableElement 
								&& path.getSegmentCount() >= 3
								&& path.getSegment(2) instanceof JdbcDatabase) {
							return true;
						}
						return false;
					}
			}

		// Reached for other receivers, for a null or unknown property and for an empty selection.
		result = false;
		return result;
	}

}
