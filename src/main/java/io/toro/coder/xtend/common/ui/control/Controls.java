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
import org.eclipse.xtext.xbase.lib.Procedures;

/**
 * Builders for SWT controls and their grid layout data. Each newX method creates the control, hands
 * it to the builder and returns it; each layout method sets the data on the control (or changes the
 * given data) and returns it, so calls can be chained.
 */
public final class Controls {

	private Controls() {
	}

	public static Composite newComposite(final Composite parent, final Procedures.Procedure1<? super Composite> builder) {
		final Composite composite = new Composite(parent, SWT.NONE);
		builder.apply(composite);
		return composite;
	}

	/**
	 * A sash whose two panes lie one above the other.
	 */
	public static SashForm newVSash(final Composite parent, final Procedures.Procedure1<? super SashForm> builder) {
		final SashForm sash = new SashForm(parent, SWT.VERTICAL);
		builder.apply(sash);
		return sash;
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
		builder.apply(label);
		return label;
	}

	public static Text newText(final Composite parent, final int style, final Procedures.Procedure1<? super Text> builder) {
		final Text text = new Text(parent, style);
		builder.apply(text);
		return text;
	}

	public static Button newPushButton(final Composite parent, final String text, final Procedures.Procedure1<? super Button> builder) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		builder.apply(button);
		return button;
	}

	public static ComboViewer newComboViewer(final Composite parent, final int style, final Procedures.Procedure1<? super ComboViewer> builder) {
		final ComboViewer viewer = new ComboViewer(parent, style);
		builder.apply(viewer);
		return viewer;
	}

	public static ToolBar newFlatToolBar(final Composite parent, final Procedures.Procedure1<? super ToolBar> builder) {
		final ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
		builder.apply(toolBar);
		return toolBar;
	}

	public static ToolItem newPushToolItem(final ToolBar toolBar, final Procedures.Procedure1<? super ToolItem> builder) {
		final ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		builder.apply(item);
		return item;
	}

	public static TableViewerColumn newTableViewerColumn(final TableViewer viewer, final String text, final Procedures.Procedure1<? super TableViewerColumn> builder) {
		final TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(text);
		builder.apply(column);
		return column;
	}

	/**
	 * Sets a label provider that shows elements of the given type through its configured functions.
	 */
	public static <T> ConfigurableLabelProvider<T> labelProvider(final ContentViewer viewer, final Class<T> type,
			final Procedures.Procedure1<? super ConfigurableLabelProvider<T>> builder) {
		final ConfigurableLabelProvider<T> provider = new ConfigurableLabelProvider<T>(type);
		builder.apply(provider);
		viewer.setLabelProvider(provider);
		return provider;
	}

	/**
	 * Sets a styled cell label provider on the column, for elements of the given type.
	 */
	public static <T> ConfigurableColumnLabelProvider<T> styledLabelProvider(final ViewerColumn column, final Class<T> type,
			final Procedures.Procedure1<? super ConfigurableColumnLabelProvider<T>> builder) {
		final ConfigurableColumnLabelProvider<T> provider = new ConfigurableColumnLabelProvider<T>(type);
		builder.apply(provider);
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
