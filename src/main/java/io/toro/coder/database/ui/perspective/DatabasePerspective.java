/*
 * Builds the initial database perspective: the editor area is visible, the database navigator sits
 * in a folder on its left, a show-view shortcut is added and the debug launch action set is
 * enabled.
 */
package io.toro.coder.database.ui.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

@SuppressWarnings("restriction")
public class DatabasePerspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(final IPageLayout layout) {
		layout.setEditorAreaVisible(true);
		// Stacking the intro view and hiding toolbar items rely on the internal e4 compatibility
		// layout, so they happen only when the layout is that class; other layouts get only the
		// steps after this block.
		if (layout instanceof org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout) {
			final org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout it = (org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout) layout;
			// The intro view joins the editor area rather than getting a part of its own.
			it.stackView("org.eclipse.ui.internal.introview", ((org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout) layout).getEditorArea(), false);
			it.addHiddenToolBarItemId("newWizardDropDown");
			it.addHiddenToolBarItemId("org.eclipse.ui.externaltools.ExternalToolMenuDelegateToolbar");
			it.addHiddenToolBarItemId("org.eclipse.ui.navigate.next");
			it.addHiddenToolBarItemId("org.eclipse.ui.navigate.previous");
			it.addHiddenToolBarItemId("org.eclipse.ui.edit.text.gotoLastEditPosition");
			it.addHiddenToolBarItemId("org.eclipse.debug.ui.commands.ToggleStepFilters");
			it.addHiddenToolBarItemId("org.eclipse.debug.ui.commands.DropToFrame");
			it.addHiddenToolBarItemId("org.eclipse.debug.internal.ui.actions.DebugDropDownAction");
			it.addHiddenToolBarItemId("org.eclipse.debug.internal.ui.actions.RunDropDownAction");
		}
		// The ratio 0.2 gives the navigator folder a fifth of the space to the left of the editor
		// area.
		final IFolderLayout navViewFolder = layout.createFolder("databaseNavFolder", IPageLayout.LEFT, 0.2f, layout.getEditorArea());
		navViewFolder.addView("io.toro.coder.database.ui.navigator.DatabaseNavigator");
		layout.addShowViewShortcut("io.toro.coder.database.ui.navigator.DatabaseNavigator");
		layout.addActionSet("org.eclipse.debug.ui.launchActionSet");
	}
}
