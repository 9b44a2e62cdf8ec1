/*
 * Base wizard for creating a query file. Init injects the wizard from the workbench Eclipse
 * context, and when the selection is a tree path through a database it picks the queries folder
 * and a default connection. Pages added later are injected from the same context, and dispose
 * uninjects the wizard and each page. On finish the subclass builds the query, the injected
 * serializer turns it into text, and the file is created from the subclass's name, extension and
 * location.
 */
package io.toro.coder.database.ui.query;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.ui.resource.AbstractNewFileWizard;
import io.toro.martini.database.Database;

import java.util.Arrays;
import java.util.Optional;

import javax.inject.Inject;

import org.eclipse.core.resources.IProject;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;

/**
 * Abstract implementation of the new query wizard.
 * 
 */
@SuppressWarnings("all")
public abstract class AbstractDatabaseQueryWizard<T extends DatabaseQuery<T>> extends AbstractNewFileWizard {

	/**
	 * Set in init and reused by addPage and dispose, so init must run before pages are added.
	 */
	private IEclipseContext context;
	
	@Inject
	private DatabaseQuerySerializer serializer;
	
	/**
	 * Name of the selected database, set only when the path's project is an integrate instance
	 * project; otherwise it stays null.
	 */
	protected String defaultConnection;
	
	public AbstractDatabaseQueryWizard(final String title, final ImageDescriptor imageDescriptor) {
		super(title, imageDescriptor);
		this.setHelpAvailable(false);
	}
	
	@Override
	public void init(final IWorkbench workbench, final IStructuredSelection selection) {
		super.init(workbench, selection);
		this.context = workbench.getService(IEclipseContext.class);
		ContextInjectionFactory.inject(this, this.context); 
		if (selection instanceof ITreeSelection && !selection.isEmpty()) {				
			// Uses the first tree path of the first selected element. Example: project / queries /
			// database / table puts the database at segment 2, and its name becomes the default
			// connection.
			final TreePath path = ((ITreeSelection)selection).getPathsFor(selection.getFirstElement())[0];
			if (path.getSegmentCount()>=3 && path.getSegment(2) instanceof Database) {
				final String databaseName = ((Database) path.getSegment(2)).name();
				final Object firstSegment = path.getFirstSegment();
				if (firstSegment instanceof IProject) {
					final IProject project = ((IProject) firstSegment);
					// An already selected folder is kept only if its path is a queries folder
					// path; otherwise the project's core/queries folder is used.
					if (!this.selectedFolder.isPresent() || !CoderResourceUtil.isQueriesFolderPath(this.selectedFolder.get().getFullPath())) {
						this.selectedFolder = Optional.of(project.getFolder("core").getFolder("queries"));
					}
					if (CoderResourceUtil.isIntegrateInstanceProject(project)) {
						this.defaultConnection = databaseName;
					}
				}
			}
		}
	}
	
	@Override
	public void addPage(final IWizardPage page) {
		super.addPage(page);
		ContextInjectionFactory.inject(page, this.context);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		if(context != null) {
			ContextInjectionFactory.uninject(this, context);
			// Each page is uninjected on its own, so a failure on one page does not stop the rest.
			Arrays.asList(this.getPages()).forEach((IWizardPage page) -> {
				try {
					ContextInjectionFactory.uninject(page, context);
				} catch (final Throwable ignored) {
					// A page that cannot be uninjected is skipped.
				}
			});
		}
	}
	
	@Override
	public boolean performFinish() {
		T dbQuery = makeDatabaseQuery();
		String content = serializer.serialize(dbQuery);
		createFile(content,fileName(), getFileExtension(), getLocation(), true);
		// Success is reported whenever createFile returns without throwing.
		return true;
	}
	
	public abstract T makeDatabaseQuery();
	
	public abstract String getLocation();
	
	public abstract String getFileExtension();
	
	public abstract String fileName();
}
