/*
 * Viewer filter that, only inside the database navigator's viewer, hides resources below the top
 * level unless their path lies under core/queries; in any other viewer it passes everything.
 */
package io.toro.coder.database.ui.navigator;

import com.google.common.base.Objects;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.navigator.CommonViewer;

public class ResourceFilter extends ViewerFilter {

	@Override
	public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
		boolean result=false;
		if (viewer instanceof CommonViewer 
				&& Objects.equal(((CommonViewer) viewer).getCommonNavigator().getSite().getId(),
								 "io.toro.coder.database.ui.navigator.DatabaseNavigator")) {
			// Children of the workspace root always pass. Example: /p/core/queries/a.sql has
			// segments p, core, queries and a.sql, so it is kept, while /p/core has only two
			// segments and is hidden.
			if (element instanceof IResource && !(parentElement instanceof IWorkspaceRoot)) {
				IPath path = ((IResource)element).getFullPath();
				if (path.segmentCount()>=3
						&& Objects.equal(path.segment(1), "core")
						&& Objects.equal(path.segment(2), "queries")) {
					return true;
				}
				return false;
			}
		}
		result = true;
		return result;
	}
	
}
