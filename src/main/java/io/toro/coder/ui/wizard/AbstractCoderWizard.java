package io.toro.coder.ui.wizard;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.util.Optional;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Base of the IDE's new-resource wizards. From the selection it was opened on it keeps the selected
 * folder and the project, whose name is the name of its Integrate instance.
 */
public abstract class AbstractCoderWizard extends Wizard implements INewWizard {

    /**
     * The selected folder, or the folder of the selected file; subclasses may replace it.
     */
    protected Optional<IFolder> selectedFolder = Optional.empty();

    private Optional<IProject> selectedProject = Optional.empty();

    protected AbstractCoderWizard(String title, ImageDescriptor imageDescriptor) {
        setWindowTitle(title);
        setDefaultPageImageDescriptor(imageDescriptor);
    }

    /**
     * The project is the selected resource's, or else the first segment of the selected tree path
     * (e.g. the instance project above a database node).
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        Object element = selection == null ? null : selection.getFirstElement();
        IResource resource = Adapters.adapt(element, IResource.class);
        if (resource != null) {
            IResource folder = resource.getType() == IResource.FILE ? resource.getParent() : resource;
            selectedFolder = Optional.ofNullable(folder instanceof IFolder ? (IFolder) folder : null);
            selectedProject = Optional.ofNullable(resource.getProject());
        } else if (selection instanceof ITreeSelection && element != null) {
            TreePath[] paths = ((ITreeSelection) selection).getPathsFor(element);
            if (paths.length > 0 && paths[0].getFirstSegment() instanceof IProject) {
                selectedProject = Optional.of((IProject) paths[0].getFirstSegment());
            }
        }
    }

    public <T> T getService(Class<T> type) {
        return CoderServiceUtil.getBundleService(type);
    }

    public IntegrateInstanceStore getIntegrateInstanceStore() {
        return getService(IntegrateInstanceStore.class);
    }

    /**
     * The instance named like the selected project; empty without one.
     */
    public Optional<IntegrateInstance> getIntegrateInstance() {
        return selectedProject.flatMap(project -> getIntegrateInstanceStore().getInstanceByName(project.getName()));
    }

    public Optional<IFolder> getSelectedFolder() {
        return selectedFolder;
    }
}
