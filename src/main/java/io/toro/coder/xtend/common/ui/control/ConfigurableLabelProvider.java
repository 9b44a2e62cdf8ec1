package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.xtext.xbase.lib.Functions;

/**
 * Label provider whose text comes from a function over elements of one type. Elements of any other
 * type, and all elements while no function is set, are shown as LabelProvider shows them.
 */
public class ConfigurableLabelProvider<T> extends LabelProvider {

	private final Class<T> type;

	private Functions.Function1<? super T, ? extends String> text;

	public ConfigurableLabelProvider(final Class<T> type) {
		this.type = type;
	}

	public void setText(final Functions.Function1<? super T, ? extends String> text) {
		this.text = text;
	}

	@Override
	public String getText(final Object element) {
		if (text != null && type.isInstance(element)) {
			return text.apply(type.cast(element));
		}
		return super.getText(element);
	}
}
