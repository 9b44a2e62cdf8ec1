package io.toro.coder.integrate.ui.resource;

import io.toro.coder.ui.wizard.AbstractCoderWizard;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Base of wizards that create one file in the workspace and open it.
 */
public abstract class AbstractNewFileWizard extends AbstractCoderWizard {

	private IWorkbench workbench;

	public AbstractNewFileWizard(final String title, final ImageDescriptor imageDescriptor) {
		super(title, imageDescriptor);
	}

	@Override
	public void init(final IWorkbench workbench, final IStructuredSelection selection) {
		super.init(workbench, selection);
		this.workbench = workbench;
	}

	/**
	 * Writes the content (UTF-8) to name.extension in the workspace folder at location (a full path
	 * such as "/demo/core/queries"), creating missing folders. With open, the file is then opened in
	 * its default editor. A failure is thrown as the CoreException it is.
	 */
	protected IFile createFile(final String content, final String name, final String extension, final String location, final boolean open) {
		try {
			final IContainer container = ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path(location));
			createFolders(container);
			final IFile file = container.getFile(new Path(name).addFileExtension(extension));
			file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), false, null);
			if (open) {
				final IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
				IDE.openEditor(page, file, true);
			}
			return file;
		} catch (final CoreException e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	private static void createFolders(final IContainer container) throws CoreException {
		if (!container.exists() && container instanceof IFolder) {
			createFolders(container.getParent());
			((IFolder) container).create(false, true, null);
		}
	}
}
