package io.toro.coder.ui.databind;

import java.util.function.Supplier;

import org.eclipse.core.databinding.observable.value.ComputedValue;

/**
 * A computed value that can also be set. A set value is shown until one of the observables that
 * the supplier reads changes; from then on the supplier's value is shown again.
 */
public class SettableComputedValue<T> extends ComputedValue<T> {

	private final Supplier<T> supplier;

	private boolean hasSetValue;

	private T setValue;

	private SettableComputedValue(final Supplier<T> supplier) {
		this.supplier = supplier;
	}

	public static <T> SettableComputedValue<T> create(final Supplier<T> supplier) {
		return new SettableComputedValue<T>(supplier);
	}

	@Override
	protected T calculate() {
		// The supplier always runs, so its dependencies stay tracked while a set value is shown.
		final T computed = supplier.get();
		if (hasSetValue) {
			hasSetValue = false;
			return setValue;
		}
		return computed;
	}

	@Override
	protected void doSetValue(final T value) {
		this.setValue = value;
		this.hasSetValue = true;
		makeDirty();
	}
}
