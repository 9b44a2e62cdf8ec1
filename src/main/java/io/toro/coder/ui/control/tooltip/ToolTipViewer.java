package io.toro.coder.ui.control.tooltip;

import org.eclipse.swt.widgets.Composite;

/**
 * Supplies the tool tip of a navigator element. Implementations are registered under the
 * toolTipViewer element of the navigatorSupport extension point.
 */
public interface ToolTipViewer {

	/**
	 * Only called for targets for which {@link #hasToolTip(Object)} answered true.
	 */
	Composite createToolTipContentArea(Object target, Composite parent);

	boolean hasToolTip(Object object);
}
