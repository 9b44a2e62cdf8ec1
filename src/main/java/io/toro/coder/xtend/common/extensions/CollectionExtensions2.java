package io.toro.coder.xtend.common.extensions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.Diffs;

/**
 * Collection helpers beside those of the Xtend library.
 */
public final class CollectionExtensions2 {

	private CollectionExtensions2() {
	}

	/**
	 * Makes the list hold the given items, in their order. Only the differences are applied, so
	 * items present before and after stay in place (a viewer on an observable list keeps their
	 * selection).
	 */
	public static <T> void replace(final List<T> list, final Iterable<? extends T> items) {
		final List<T> newItems = new ArrayList<T>();
		items.forEach(newItems::add);
		Diffs.computeListDiff(new ArrayList<T>(list), newItems).applyTo(list);
	}
}
