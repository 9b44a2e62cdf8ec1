/*
 * Holds one result row's cell values as strings, indexed by column position; the list is stored as
 * given, without copying.
 */
package io.toro.coder.database.ui.query;

import java.util.List;

import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors(AccessorType.NONE)
class ResultRow {
	
	@Accessors(AccessorType.PUBLIC_GETTER) 
	private final List<String> values;
	
	public ResultRow(final List<String> values) {
		this.values = values;
	}
	
	@Pure
	public List<String> getValues() {
		return values;
	}
}
