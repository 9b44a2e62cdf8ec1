package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.xtext.xbase.lib.Functions;

/**
 * Column label provider whose styled text comes from a function over elements of one type. Cells of
 * other elements, or all cells while no function is set, stay empty.
 */
public class ConfigurableColumnLabelProvider<T> extends StyledCellLabelProvider {

	private final Class<T> type;

	private Functions.Function1<? super T, ? extends StyledString> styledText;

	public ConfigurableColumnLabelProvider(final Class<T> type) {
		this.type = type;
	}

	public void setStyledText(final Functions.Function1<? super T, ? extends StyledString> styledText) {
		this.styledText = styledText;
	}

	@Override
	public void update(final ViewerCell cell) {
		final Object element = cell.getElement();
		final StyledString text = (styledText != null && type.isInstance(element))
				? styledText.apply(type.cast(element))
				: new StyledString();
		cell.setText(text.getString());
		cell.setStyleRanges(text.getStyleRanges());
		super.update(cell);
	}
}
