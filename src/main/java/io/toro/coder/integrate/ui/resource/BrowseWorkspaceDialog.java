/*
 * Modal JFace dialog whose settings (navigator id, instance-only filter, folder button and extra
 * filters) are read when the dialog area and buttons are built, so changing them after open does
 * not affect the shown tree. OK or a double click stores the full path of the first selected
 * resource, and getSelectedResourcePath returns it after the dialog closes. The New Folder button
 * creates a folder under the selected container and then selects it.
 */
package io.toro.coder.integrate.ui.resource;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Dialog that picks a workspace resource in a tree showing the content of a navigator (the
 * Project Explorer unless another navigator id is set). Filters added before open narrow the tree.
 */
public class BrowseWorkspaceDialog extends Dialog {

	private String navigatorId = "org.eclipse.ui.navigator.ProjectExplorer";

	private boolean coderResourcesOnly = true;

	private boolean packageCreationEnabled = true;

	/**
	 * Added to the viewer in insertion order, after the instance filter. An element is shown only
	 * when every filter accepts it.
	 */
	private final List<ViewerFilter> filters = new ArrayList<>();

	private CommonViewer viewer;

	/**
	 * Stays empty when OK is pressed with nothing selected or with a selected element that is not
	 * a resource.
	 */
	private Optional<String> selectedResourcePath = Optional.empty();

	public BrowseWorkspaceDialog(final Shell parentShell) {
		super(parentShell);
	}

	/**
	 * With true (the default), only resources of integrate instance projects are shown.
	 */
	public void setCoderResourcesOnly(final boolean coderResourcesOnly) {
		this.coderResourcesOnly = coderResourcesOnly;
	}

	/**
	 * With true (the default), a button creates a folder in the selected folder or project.
	 */
	public void setPackageCreationEnabled(final boolean packageCreationEnabled) {
		this.packageCreationEnabled = packageCreationEnabled;
	}

	public void setNavigatorId(final String navigatorId) {
		this.navigatorId = navigatorId;
	}

	public void addFilter(final ViewerFilter filter) {
		filters.add(filter);
	}

	/**
	 * The full path of the resource selected when OK was pressed, for example "/demo/core/queries".
	 */
	public Optional<String> getSelectedResourcePath() {
		return selectedResourcePath;
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText("Browse Workspace");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		// SWT.SINGLE allows only one selected element, so the first element read by OK and by New
		// Folder is the only one.
		viewer = new CommonViewer(navigatorId, area, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).hint(400, 300).applyTo(viewer.getControl());
		if (coderResourcesOnly) {
			viewer.addFilter(new ViewerFilter() {
				@Override
				public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
					// A project returns itself from getProject, so an open instance project and
					// everything inside it pass. Elements that are not resources, and resources of
					// other projects, are hidden.
					return element instanceof IResource
							&& CoderResourceUtil.isIntegrateInstanceProject(((IResource) element).getProject());
				}
			});
		}
		filters.forEach(viewer::addFilter);
		// The input is set after all filters are added, so the first rendering of the tree is
		// already filtered.
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		// A double click acts as OK and closes the dialog with the clicked element selected.
		viewer.addDoubleClickListener(event -> okPressed());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		if (packageCreationEnabled) {
			// CLIENT_ID keeps the button out of the standard OK and Cancel handling. Its own
			// listener runs createFolder, and the dialog stays open.
			final Button button = createButton(parent, IDialogConstants.CLIENT_ID, "New Folder...", false);
			button.addListener(SWT.Selection, event -> createFolder());
		}
		// The extra button is created before the standard ones, so OK and Cancel follow it in the
		// button bar.
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void okPressed() {
		// With an empty selection getFirstElement returns null, which fails the instanceof check
		// and leaves the path empty.
		final Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		selectedResourcePath = element instanceof IResource
				? Optional.of(((IResource) element).getFullPath().toString())
				: Optional.empty();
		// The base method sets the OK return code and closes the dialog.
		super.okPressed();
	}

	/**
	 * Asks for a name and creates that folder in the selected folder or project, then selects it.
	 */
	private void createFolder() {
		final Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		// A folder can only be made inside a project or a folder, so the workspace root, which
		// holds only projects, is excluded. With nothing selected, nothing happens.
		if (!(element instanceof IContainer) || element instanceof IWorkspaceRoot) {
			return;
		}
		final IContainer container = (IContainer) element;
		final InputDialog dialog = new InputDialog(getShell(), "New Folder", "Folder name:", "",
				name -> ResourcesPlugin.getWorkspace().validateName(name, IResource.FOLDER).isOK()
						&& !container.getFolder(new Path(name)).exists() ? null : "Enter the name of a new folder");
		if (dialog.open() == Window.OK) {
			final IFolder folder = container.getFolder(new Path(dialog.getValue()));
			try {
				// With force false, creation fails when a folder of that name already exists on
				// disk outside the workspace. That error is shown and logged below.
				folder.create(false, true, null);
				// Refreshes the container's node so the new folder is in the tree before it is
				// selected and revealed.
				viewer.refresh(container);
				viewer.setSelection(new StructuredSelection(folder), true);
			} catch (final CoreException e) {
				StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
			}
		}
	}
}
