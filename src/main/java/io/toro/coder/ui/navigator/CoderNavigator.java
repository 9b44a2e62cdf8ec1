/*
 * Builds this navigator's tool tips and help contexts from the navigatorSupport extension point,
 * loading only the contributions whose viewerId matches this view's id. Tool tip viewers are
 * loaded once the part control exists and are handed to a NavigatorToolTip on the tree. Context
 * providers are loaded on the first IContextProvider adapter request and shared by every
 * SelectionContextProvider handed out. The help system then asks that provider for a context, and
 * the provider resolves one from the viewer's current selection through getContextId.
 */
package io.toro.coder.ui.navigator;

import io.toro.coder.help.provider.StructuredSelectionContextProvider;
import io.toro.coder.ui.control.tooltip.ToolTipViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Common navigator that shows the tool tips and help contexts registered for its view id under
 * the navigatorSupport extension point.
 */
public class CoderNavigator extends CommonNavigator {

	private static final String EXTENSION_POINT = "io.toro.coder.database.ui.navigatorSupport";

	/**
	 * Null until getAdapter first asks for an IContextProvider; getContextId is reached only
	 * through the provider that getAdapter returns, so the list is filled before it is read.
	 */
	private List<StructuredSelectionContextProvider> contextProviders;

	@Override
	public void createPartControl(Composite parent) {
		// The superclass call comes first because it creates the common viewer whose tree the tool
		// tip attaches to.
		super.createPartControl(parent);
		List<ToolTipViewer> toolTipViewers = createContributions("toolTipViewer", ToolTipViewer.class);
		if (!toolTipViewers.isEmpty()) {
			// The ToolTip constructor registers its listeners on the tree, so no reference to it
			// has to be kept.
			new NavigatorToolTip(getCommonViewer().getTree(), toolTipViewers);
		}
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IContextProvider.class) {
			if (contextProviders == null) {
				contextProviders = createContributions("contextProvider", StructuredSelectionContextProvider.class);
			}
			// Each request gets a new provider, but all of them read the same provider list.
			return adapter.cast(new SelectionContextProvider());
		}
		return super.getAdapter(adapter);
	}

	/**
	 * The first registered provider that knows the first selected element names the context.
	 */
	private String getContextId(IStructuredSelection selection) {
		if (selection.isEmpty()) {
			return null;
		}
		// Providers are asked in extension registry order, so an earlier contribution wins when
		// several know the element.
		for (StructuredSelectionContextProvider provider : contextProviders) {
			String contextId = provider.getContextId(selection.getFirstElement(), selection);
			if (contextId != null) {
				return contextId;
			}
		}
		return null;
	}

	private <T> List<T> createContributions(String elementName, Class<T> type) {
		List<T> contributions = new ArrayList<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			// An element without a viewerId attribute never matches, because the view id never
			// equals null.
			if (elementName.equals(element.getName()) && getViewSite().getId().equals(element.getAttribute("viewerId"))) {
				try {
					contributions.add(type.cast(element.createExecutableExtension("class")));
				} catch (CoreException e) {
					// A contribution that fails to load is logged and skipped, and the remaining
					// ones still load.
					StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG);
				}
			}
		}
		return contributions;
	}

	private final class SelectionContextProvider implements IContextProvider {

		@Override
		public int getContextChangeMask() {
			// The help system asks for a new context whenever the selection changes.
			return SELECTION;
		}

		@Override
		public IContext getContext(Object target) {
			// The target is ignored and the context always follows the viewer's current selection.
			String contextId = getContextId(getCommonViewer().getStructuredSelection());
			return contextId == null ? null : HelpSystem.getContext(contextId);
		}

		@Override
		public String getSearchExpression(Object target) {
			return null;
		}
	}

	/**
	 * Shows the tool tip of the first viewer that has one for the element under the mouse. The
	 * tool tip stays open while the mouse moves into it, so its controls can be used.
	 */
	static class NavigatorToolTip extends ToolTip {

		private final Tree tree;

		private final List<ToolTipViewer> toolTipViewers;

		NavigatorToolTip(Tree tree, List<ToolTipViewer> toolTipViewers) {
			// RECREATE builds new content each time the area under the mouse changes; false turns
			// on automatic activation on hover.
			super(tree, RECREATE, false);
			this.tree = tree;
			this.toolTipViewers = toolTipViewers;
			setHideOnMouseDown(false);
		}

		@Override
		protected Object getToolTipArea(Event event) {
			// The area is the tree item under the mouse, or null over empty space, so moving to
			// another item replaces the tool tip.
			return tree.getItem(new Point(event.x, event.y));
		}

		@Override
		protected boolean shouldCreateToolTip(Event event) {
			return super.shouldCreateToolTip(event) && findViewer(getElement(event)) != null;
		}

		@Override
		protected Composite createToolTipContentArea(Event event, Composite parent) {
			Object element = getElement(event);
			// The viewer is not null here because shouldCreateToolTip already found one for the
			// element at this event position.
			return findViewer(element).createToolTipContentArea(element, parent);
		}

		private Object getElement(Event event) {
			TreeItem item = tree.getItem(new Point(event.x, event.y));
			return item == null ? null : item.getData();
		}

		private ToolTipViewer findViewer(Object element) {
			for (ToolTipViewer toolTipViewer : toolTipViewers) {
				if (element != null && toolTipViewer.hasToolTip(element)) {
					return toolTipViewer;
				}
			}
			return null;
		}
	}
}
