/*
 * Declarative-services component that, once activated, connects each instance of the injected
 * store in one background job and posts events for that instance's databases. It disconnects every
 * instance when it is deactivated. Inside the job, instances are handled one by one, and a failure
 * to connect or to create the project is logged and shown without stopping the loop. Other code
 * reaches a server client through getApiFactory, which stays empty until connect has succeeded.
 */
package io.toro.coder.integrate.api;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.martini.database.Database;
import io.toro.martini.event.DatabaseEvent;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Connects every Integrate instance when the IDE starts: opens the instance's server, which starts
 * its enabled databases (each start is posted on coder/integrate/database), and makes sure the
 * instance's workspace project exists and is open with its core/queries folder.
 */
@Component(service = IntegrateInstanceManager.class, immediate = true)
public class IntegrateInstanceManager {

    @Reference
    private IntegrateInstanceStore integrateInstanceStore;

    @Reference
    private EventAdmin eventAdmin;

    @Activate
    void activate() {
        // The work runs in a job, so activation does not wait for servers to open. The workspace
        // is locked only inside createProject.
        Job.create("Connecting Integrate instances", (ICoreRunnable) monitor -> {
            for (IntegrateInstance instance : integrateInstanceStore.getInstances()) {
                try {
                    // Connect comes first, so when opening the server throws, the project is not
                    // created for that instance.
                    instance.connect();
                    createProject(instance.getName(), monitor);
                } catch (CoreException | IOException | RuntimeException e) {
                    StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(
                            String.format("Failed to connect Integrate instance '%s'", instance.getName()), e),
                            StatusManager.LOG | StatusManager.SHOW);
                }
                // Runs even after a failure, but yields events only for an instance whose server
                // is open. Stopped databases are skipped. Every other database is posted
                // asynchronously, as STARTED when its status is STARTED and as FAILED for any
                // other status.
                instance.getApiFactory().ifPresent(apiFactory -> apiFactory.getDatabaseApi().getDatabases().stream()
                        .filter(database -> database.status() != Database.Status.STOPPED)
                        .forEach(database -> eventAdmin.postEvent(new Event("coder/integrate/database", Map.of("data",
                                new CoderIntegrateEvent<>(instance, new DatabaseEvent(database.status() == Database.Status.STARTED
                                        ? DatabaseEvent.Event.STARTED : DatabaseEvent.Event.FAILED, database)))))));
            }
        }).schedule();
    }

    @Deactivate
    void deactivate() {
        // Closes the server client of each instance; disconnect does nothing for an instance that
        // never connected.
        integrateInstanceStore.getInstances().forEach(IntegrateInstance::disconnect);
    }

    private static void createProject(String name, IProgressMonitor monitor) throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // Runs all steps as one workspace operation locked on the root. With AVOID_UPDATE,
        // resource change notifications may be batched rather than sent after each step.
        workspace.run(runMonitor -> {
            IProject project = workspace.getRoot().getProject(name);
            // Each step is skipped when it is already done, so calling this for an existing open
            // project that has both folders changes nothing.
            if (!project.exists()) {
                project.create(runMonitor);
            }
            if (!project.isOpen()) {
                project.open(runMonitor);
            }
            IFolder core = project.getFolder("core");
            if (!core.exists()) {
                // With force true, creation also succeeds when a folder of that name is already on
                // disk but not yet in the workspace.
                core.create(true, true, runMonitor);
            }
            IFolder queries = core.getFolder("queries");
            if (!queries.exists()) {
                queries.create(true, true, runMonitor);
            }
        }, workspace.getRoot(), IWorkspace.AVOID_UPDATE, monitor);
    }

    public IntegrateInstanceStore getIntegrateInstanceStore() {
        return integrateInstanceStore;
    }

    /** The client of the instance's server, while the instance is connected. */
    public Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) {
        return instance.getApiFactory();
    }
}
