/*
 * Gives one result-table column a read-only cell editor. The cell value is read from a ResultRow
 * by column index and shown in a text-area dialog editor that is built on first use, and anything
 * entered is discarded because setValue does nothing.
 */
package io.toro.coder.database.ui.query;

import io.toro.coder.ui.control.celleditor.TextAreaDialogCellEditor;
import io.toro.coder.xtend.common.annotations.Lazy;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;

@Accessors(AccessorType.NONE)
class ResultTableEditingSupport extends EditingSupport {
	
	/**
	 * Zero-based position into ResultRow values; it must be below the row's value count, or
	 * getValue throws.
	 */
	private final int colIndex;
	private final String columnName;
	
	@Lazy
	private TextAreaDialogCellEditor textCellEditor;
	
	@Override
	protected boolean canEdit(final Object element) {
		// Only ResultRow elements open an editor, which is what keeps the cast in getValue from
		// failing.
		return element instanceof ResultRow;
	}
	
	@Override
	protected CellEditor getCellEditor(final Object element) {
		return this.getTextCellEditor();
	}
	
	@Override
	protected Object getValue(final Object element) {
		return ((ResultRow) element).getValues().get(this.colIndex);
	}
	
	@Override
	protected void setValue(final Object element, final Object value) {
		// we do nothing, this is read-only
	}
	
	public ResultTableEditingSupport(final ColumnViewer viewer, final int colIndex, final String columnName) {
		super(viewer);
		this.colIndex = colIndex;
		this.columnName = columnName;
	}
	
	/**
	 * Casts the viewer to TableViewer, so this support works only on a table viewer; the column
	 * name is passed to the dialog editor.
	 */
	private TextAreaDialogCellEditor createTextCellEditor() {
		Table table = ((TableViewer) this.getViewer()).getTable();
		return new TextAreaDialogCellEditor(table, this.columnName, false);
	}
	
	/**
	 * Builds the editor once and reuses it for every cell in this column.
	 */
	public TextAreaDialogCellEditor getTextCellEditor() {
		if (this.textCellEditor == null) 
			this.textCellEditor = this.createTextCellEditor();
		
		return this.textCellEditor;
	}
}
