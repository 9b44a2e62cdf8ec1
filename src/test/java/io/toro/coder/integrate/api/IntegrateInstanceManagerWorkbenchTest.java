/*
 * Runs in the started workbench. It waits until the "local" instance is connected and its project
 * has a core/queries folder. It then uses the database manager to list drivers, to save and start
 * an H2 database in a temporary folder, and to remove that database again. Every wait pumps the UI
 * event loop so that work posted to the display can finish.
 */
package io.toro.coder.integrate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.Driver;

import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/** The start connects the local instance with its project, and the manager runs H2 databases inside OSGi. */
public class IntegrateInstanceManagerWorkbenchTest {

    /**
     * Runs the display's event loop until the condition holds, and fails with the given label
     * after 30 seconds. It must be called on the UI thread, because Display.getCurrent() is null
     * on other threads.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            if (!Display.getCurrent().readAndDispatch()) {
                // No event is queued, so the thread sleeps until the next one arrives instead of
                // spinning.
                Display.getCurrent().sleep();
            }
        }
    }

    @Test
    public void startConnectsInstanceAndManagerRunsDatabases() throws Exception {
        IntegrateInstance local = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class)
                .getIntegrateInstanceStore().getInstanceByName("local").get();
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("local");
        // A connection alone is not enough; the wait also covers the project's core/queries
        // folder.
        waitFor("the local instance", () -> local.isConnected() && project.getFolder("core/queries").exists());

        IntegrateDatabaseManager manager = CoderServiceUtil.getBundleService(IntegrateDatabaseManager.class);
        assertEquals(List.of("H2", "PostgreSQL"), manager.getDrivers("local").stream().map(Driver::name).collect(Collectors.toList()));
        // A new temporary folder on each run gives a fresh database file.
        Database database = Database.builder().name("orders").driverClassName("org.h2.Driver")
                .url("jdbc:h2:file:" + Files.createTempDirectory("orders").resolve("orders")).build();
        // The definition is saved before it is started.
        assertTrue(manager.saveDatabase("local", database));
        assertTrue(manager.startDatabase("local", database));
        assertEquals(Database.Status.STARTED, manager.getDatabase("local", "orders").get().status());
        // Removal runs in the background, so the test polls until the lookup comes back empty.
        manager.removeDatabaseAsync("local", "orders");
        waitFor("the removal", () -> manager.getDatabase("local", "orders").isEmpty());
    }
}
