package io.toro.coder.filesystem.resources;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Rules of the workspace layout: an Integrate instance's project carries the instance's name, and
 * its queries folder is /&lt;instance&gt;/core/queries.
 */
public final class CoderResourceUtil {

    private CoderResourceUtil() {
    }

    /** An open project named after an instance of the instance store. */
    public static boolean isIntegrateInstanceProject(IResource resource) {
        return resource instanceof IProject && resource.isAccessible()
                && CoderServiceUtil.getBundleService(IntegrateInstanceStore.class).getInstanceByName(resource.getName()).isPresent();
    }

    /** The instance a workspace path belongs to: its first segment, or null for the root. */
    public static String getInstanceName(IPath path) {
        return path.segmentCount() == 0 ? null : path.segment(0);
    }

    /** The queries folder itself or a path below it, e.g. /demo/core/queries/reports. */
    public static boolean isQueriesFolderPath(IPath path) {
        return path.segmentCount() >= 3 && "core".equals(path.segment(1)) && "queries".equals(path.segment(2));
    }

    /** The queries folder of an instance project. */
    public static boolean isQueriesFolder(IResource resource) {
        return resource instanceof IFolder && resource.getFullPath().segmentCount() == 3
                && isQueriesFolderPath(resource.getFullPath()) && isIntegrateInstanceProject(resource.getProject());
    }

    /** A file or folder below the queries folder of an instance project. */
    public static boolean isQueriesFolderChild(IResource resource) {
        return resource.getFullPath().segmentCount() > 3 && isQueriesFolderPath(resource.getFullPath())
                && isIntegrateInstanceProject(resource.getProject());
    }

    /** The existing workspace file at the full path. */
    public static Optional<IFile> findFile(IPath path) {
        IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
        return member instanceof IFile ? Optional.of((IFile) member) : Optional.empty();
    }
}
