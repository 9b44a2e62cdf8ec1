package io.toro.coder.ui.databind;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.validation.MultiValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Binding context with one-call bindings of widgets to values. A bound value is checked by its
 * validators in order: the first status that is not null and not OK is the binding's status. The
 * validators may read other observables; the status follows their changes too. An error status is
 * shown as a decoration on the bound widget.
 */
public class DataBindingContext extends org.eclipse.core.databinding.DataBindingContext {

	private final List<Validator<?>> validators = new ArrayList<>();

	/**
	 * Errors when the text is null, empty or whitespace.
	 */
	public Function<String, IStatus> getNotBlank() {
		return (String value) -> StringUtils.isBlank(value) ? ValidationStatus.error("Value must not be blank") : null;
	}

	@SafeVarargs
	public final Binding bind(final Text text, final IObservableValue<String> value, final Function<? super String, IStatus>... validators) {
		return validate(text, bindValue(WidgetProperties.text(SWT.Modify).observe(text), value), value, validators);
	}

	/**
	 * Binds the single selection of the viewer. The value may hold an element the viewer does not
	 * list; the viewer then shows no selection.
	 */
	@SafeVarargs
	public final <T> Binding bind(final ComboViewer viewer, final IObservableValue<T> value, final Function<? super T, IStatus>... validators) {
		final IObservableValue<T> target = ViewerProperties.<ComboViewer, T>singleSelection().observe(viewer);
		return validate(viewer.getControl(), bindValue(target, value), value, validators);
	}

	/**
	 * Shows the value as the label's text; the label is laid out again for each new text.
	 */
	public Binding bind(final Label label, final IObservableValue<String> value) {
		final Binding binding = bindValue(WidgetProperties.text().observe(label), value, new UpdateValueStrategy<>(UpdateValueStrategy.POLICY_NEVER), null);
		value.addValueChangeListener(event -> {
			if (!label.isDisposed()) {
				label.requestLayout();
			}
		});
		return binding;
	}

	/**
	 * Shows the value as the label's tooltip.
	 */
	public Binding bindTooltip(final Label label, final IObservableValue<String> value) {
		return bindValue(WidgetProperties.tooltipText().observe(label), value, new UpdateValueStrategy<>(UpdateValueStrategy.POLICY_NEVER), null);
	}

	/**
	 * Runs all validators again, for checks that read state which is not observable.
	 */
	public void refreshValidationStatus() {
		validators.forEach(Validator::refresh);
	}

	@SafeVarargs
	private <T> Binding validate(final Control widget, final Binding binding, final IObservableValue<T> value,
			final Function<? super T, IStatus>... checks) {
		if (checks.length > 0) {
			final Validator<T> validator = new Validator<T>(value, checks);
			validators.add(validator);
			addValidationStatusProvider(validator);
			final ControlDecoration decoration = new ControlDecoration(widget, SWT.LEFT | SWT.TOP);
			decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
			final ISideEffect decorate = ISideEffect.create(validator.getValidationStatus()::getValue, status -> {
				decoration.setDescriptionText(status.getMessage());
				if (status.isOK()) {
					decoration.hide();
				} else {
					decoration.show();
				}
			});
			widget.addDisposeListener(event -> {
				decorate.dispose();
				validators.remove(validator);
				removeValidationStatusProvider(validator);
				validator.dispose();
			});
		}
		return binding;
	}

	private static class Validator<T> extends MultiValidator {

		private final IObservableValue<T> value;

		private final Function<? super T, IStatus>[] checks;

		Validator(final IObservableValue<T> value, final Function<? super T, IStatus>[] checks) {
			this.value = value;
			this.checks = checks;
		}

		@Override
		protected IStatus validate() {
			final T current = value.getValue();
			for (final Function<? super T, IStatus> check : checks) {
				final IStatus status = check.apply(current);
				if (status != null && !status.isOK()) {
					return status;
				}
			}
			return ValidationStatus.ok();
		}

		void refresh() {
			revalidate();
		}
	}
}
