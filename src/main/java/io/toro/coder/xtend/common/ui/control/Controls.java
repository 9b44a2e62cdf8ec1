package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

/**
 * Builders for SWT controls and their grid layout data. Each newX method creates the control, hands
 * it to the builder and returns it (Xtend's => operator); each layout method sets the data on the
 * control (or changes the given data) and returns it, so calls can be chained.
 */
public final class Controls {

	private Controls() {
	}

	public static Composite newComposite(final Composite parent, final Procedures.Procedure1<? super Composite> builder) {
		return ObjectExtensions.operator_doubleArrow(new Composite(parent, SWT.NONE), builder);
	}

	/**
	 * A sash whose two panes lie one above the other.
	 */
	public static SashForm newVSash(final Composite parent, final Procedures.Procedure1<? super SashForm> builder) {
		return ObjectExtensions.operator_doubleArrow(new SashForm(parent, SWT.VERTICAL), builder);
	}

	public static Label newLabel(final Composite parent, final String text) {
		return newLabel(parent, text, SWT.NONE, (Label it) -> {
		});
	}

	public static Label newLabel(final Composite parent, final String text, final Procedures.Procedure1<? super Label> builder) {
		return newLabel(parent, text, SWT.NONE, builder);
	}

	public static Label newLabel(final Composite parent, final String text, final int style, final Procedures.Procedure1<? super Label> builder) {
		final Label label = new Label(parent, style);
		label.setText(text);
		return ObjectExtensions.operator_doubleArrow(label, builder);
	}

	public static Text newText(final Composite parent, final int style, final Procedures.Procedure1<? super Text> builder) {
		return ObjectExtensions.operator_doubleArrow(new Text(parent, style), builder);
	}

	public static Button newPushButton(final Composite parent, final String text, final Procedures.Procedure1<? super Button> builder) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		return ObjectExtensions.operator_doubleArrow(button, builder);
	}

	public static ComboViewer newComboViewer(final Composite parent, final int style, final Procedures.Procedure1<? super ComboViewer> builder) {
		return ObjectExtensions.operator_doubleArrow(new ComboViewer(parent, style), builder);
	}

	public static ToolBar newFlatToolBar(final Composite parent, final Procedures.Procedure1<? super ToolBar> builder) {
		return ObjectExtensions.operator_doubleArrow(new ToolBar(parent, SWT.FLAT), builder);
	}

	public static ToolItem newPushToolItem(final ToolBar toolBar, final Procedures.Procedure1<? super ToolItem> builder) {
		return ObjectExtensions.operator_doubleArrow(new ToolItem(toolBar, SWT.PUSH), builder);
	}

	public static TableViewerColumn newTableViewerColumn(final TableViewer viewer, final String text, final Procedures.Procedure1<? super TableViewerColumn> builder) {
		final TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(text);
		return ObjectExtensions.operator_doubleArrow(column, builder);
	}

	/**
	 * Sets a label provider that shows elements of the given type through its configured functions.
	 */
	public static <T> ConfigurableLabelProvider<T> labelProvider(final ContentViewer viewer, final Class<T> type,
			final Procedures.Procedure1<? super ConfigurableLabelProvider<T>> builder) {
		final ConfigurableLabelProvider<T> provider = ObjectExtensions.operator_doubleArrow(new ConfigurableLabelProvider<T>(type), builder);
		viewer.setLabelProvider(provider);
		return provider;
	}

	/**
	 * Sets a styled cell label provider on the column, for elements of the given type.
	 */
	public static <T> ConfigurableColumnLabelProvider<T> styledLabelProvider(final ViewerColumn column, final Class<T> type,
			final Procedures.Procedure1<? super ConfigurableColumnLabelProvider<T>> builder) {
		final ConfigurableColumnLabelProvider<T> provider = ObjectExtensions.operator_doubleArrow(new ConfigurableColumnLabelProvider<T>(type), builder);
		column.setLabelProvider(provider);
		return provider;
	}

	/**
	 * Calls the handler on every selection of the widget (a button, tool item, ...).
	 */
	public static <T extends Widget> T onSelection(final T widget, final Procedures.Procedure1<? super SelectionEvent> handler) {
		widget.addListener(SWT.Selection, event -> handler.apply(new SelectionEvent(event)));
		return widget;
	}

	/**
	 * Wraps a side effect so it does nothing once the control is disposed.
	 */
	public static Runnable guard(final Control control, final Runnable runnable) {
		return () -> {
			if (!control.isDisposed()) {
				runnable.run();
			}
		};
	}

	/**
	 * Grid layout without margins.
	 */
	public static <T extends Composite> T fillGridLayout(final T composite) {
		return fillGridLayout(composite, 1);
	}

	public static <T extends Composite> T fillGridLayout(final T composite, final int numColumns) {
		GridLayoutFactory.fillDefaults().numColumns(numColumns).applyTo(composite);
		return composite;
	}

	/**
	 * Grid layout with the default SWT margins.
	 */
	public static <T extends Composite> T defaultGridLayout(final T composite, final int numColumns) {
		GridLayoutFactory.swtDefaults().numColumns(numColumns).applyTo(composite);
		return composite;
	}

	/**
	 * Grid data that fills its cell both ways.
	 */
	public static <T extends Control> GridData fillGridData(final T control) {
		return setGridData(control, new GridData(SWT.FILL, SWT.FILL, false, false));
	}

	/**
	 * Grid data that fills its cell horizontally and centers vertically.
	 */
	public static <T extends Control> GridData fillHGridData(final T control) {
		return setGridData(control, new GridData(SWT.FILL, SWT.CENTER, false, false));
	}

	public static <T extends Control> GridData defaultGridData(final T control) {
		return setGridData(control, GridDataFactory.swtDefaults().create());
	}

	public static GridData grabBoth(final GridData data) {
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		return data;
	}

	public static GridData hGrab(final GridData data) {
		data.grabExcessHorizontalSpace = true;
		return data;
	}

	public static GridData hSpan(final GridData data, final int span) {
		data.horizontalSpan = span;
		return data;
	}

	public static GridData rightCenter(final GridData data) {
		data.horizontalAlignment = SWT.RIGHT;
		data.verticalAlignment = SWT.CENTER;
		return data;
	}

	private static GridData setGridData(final Control control, final GridData data) {
		control.setLayoutData(data);
		return data;
	}
}
