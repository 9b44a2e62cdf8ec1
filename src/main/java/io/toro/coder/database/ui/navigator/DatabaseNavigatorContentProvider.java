/*
 * Content provider for the database navigator that keeps only integrate instance projects at the
 * top level and shows just one child under each of them, the core/queries folder.
 */
package io.toro.coder.database.ui.navigator;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.Arrays;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.internal.navigator.resources.workbench.ResourceExtensionContentProvider;

@SuppressWarnings("restriction")
public class DatabaseNavigatorContentProvider extends ResourceExtensionContentProvider {

	@Override
	public Object[] getChildren(final Object parentElement) {
		// A qualifying project gets the folder handle core/queries as its only child, which is a
		// handle even if the folder does not exist; any other project gets no children.
		if (parentElement instanceof IProject) {
			final IProject project = (IProject) parentElement;
			if (CoderResourceUtil.isIntegrateInstanceProject(project)) {
				final IFolder folder = project.getFolder("core").getFolder("queries");
				return new Object[] { folder };
			}
			return new Object[] {};
		}
		// Non-project elements never get children here, although hasChildren still defers to the
		// parent class.
		return new Object[] {};
	}

	@Override
	public Object[] getElements(final Object inputElement) {
		// The IResource filter runs first so the cast in the second filter cannot fail, and
		// non-resource elements are dropped.
		return Arrays.stream(super.getElements(inputElement)).filter(IResource.class::isInstance)
				.filter(element -> CoderResourceUtil.isIntegrateInstanceProject((IResource) element)).toArray();
	}

	@Override
	public Object getParent(final Object element) {
		return super.getParent(element);
	}

	@Override
	public boolean hasChildren(final Object element) {
		return super.hasChildren(element);
	}
}
