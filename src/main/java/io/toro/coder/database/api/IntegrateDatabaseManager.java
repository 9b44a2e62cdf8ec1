/*
 * Resolves an instance by name, gets its DatabaseApi from the instance manager's API factory and
 * runs the database call there. Reads go through databaseApi and yield empty when the instance is
 * unknown or has no factory. Writes go through run, which turns those cases and any thrown
 * Exception into a logged and shown status and a false result. The async methods wrap the same
 * synchronous calls in an Eclipse Job and drop their result, so only the posted event or the shown
 * status tells the outcome.
 */
package io.toro.coder.database.api;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.DatabaseApi;
import io.toro.integrate.core.database.Driver;
import io.toro.martini.event.DatabaseEvent;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The JDBC databases of the Integrate instances. Every change is posted on
 * {@value #TOPIC} with a CoderIntegrateEvent of a DatabaseEvent as "data"; every failure is logged
 * and shown through the StatusManager, so callers only report success.
 */
@Component(service = IntegrateDatabaseManager.class)
public class IntegrateDatabaseManager {

    /**
     * The editor and the navigator content provider subscribe to this same literal string, so
     * changing it here alone stops their updates.
     */
    private static final String TOPIC = "coder/integrate/database";

    @Reference
    private IntegrateInstanceManager integrateInstanceManager;

    @Reference
    private EventAdmin eventAdmin;

    /** Names the server keeps for its own databases; they can be neither saved nor removed. */
    public static boolean isReserved(String databaseName) {
        return DatabaseApi.RESERVED_NAMES.contains(databaseName);
    }

    /** The instance's databases by name; none while the instance is not connected. */
    public List<Database> getDatabases(String instanceName) {
        // An empty list is returned both for an unknown instance and for one whose API factory is
        // absent.
        return databaseApi(instanceName).map(DatabaseApi::getDatabases).orElse(List.of());
    }

    public Optional<Database> getDatabase(String instanceName, String databaseName) {
        return databaseApi(instanceName).flatMap(api -> api.getDatabase(databaseName));
    }

    /** Creates or updates the database's definition. */
    public boolean saveDatabase(String instanceName, Database database) {
        // The event carries the Database the server returns, not the argument, so listeners see
        // the definition as stored.
        return run("save", instanceName, database.name(),
                (instance, api) -> post(instance, DatabaseEvent.Event.SAVED, api.saveDatabase(database)));
    }

    /** Starts the database under its saved definition; true once it is STARTED. */
    public boolean startDatabase(String instanceName, Database database) {
        return run("start", instanceName, database.name(), (instance, api) -> {
            Database started = api.startDatabase(database.name());
            // A start that ends in another status is first posted as FAILED, so listeners can
            // update their icons, then the SQLException with the startup error makes run report it
            // and return false.
            if (started.status() != Database.Status.STARTED) {
                post(instance, DatabaseEvent.Event.FAILED, started);
                throw new SQLException(started.startupError());
            }
            post(instance, DatabaseEvent.Event.STARTED, started);
        });
    }

    public void startDatabaseAsync(String instanceName, Database database) {
        // The boolean from startDatabase is dropped here; a failure is still shown, because run
        // reports it.
        schedule("Starting database '" + database.name() + "'", () -> startDatabase(instanceName, database));
    }

    public boolean stopDatabase(String instanceName, Database database) {
        return run("stop", instanceName, database.name(),
                (instance, api) -> post(instance, DatabaseEvent.Event.STOPPED, api.stopDatabase(database.name())));
    }

    public void stopDatabaseAsync(String instanceName, Database database) {
        schedule("Stopping database '" + database.name() + "'", () -> stopDatabase(instanceName, database));
    }

    /** Stops and deletes the database; the event carries it as it was before. */
    public void removeDatabaseAsync(String instanceName, String databaseName) {
        schedule("Removing database '" + databaseName + "'", () -> run("remove", instanceName, databaseName, (instance, api) -> {
            // Read before removal, so the event can carry the database's last state; when nothing
            // is found the removal still runs, but no DELETED event is posted.
            Optional<Database> removed = api.getDatabase(databaseName);
            api.removeDatabase(databaseName);
            removed.ifPresent(database -> post(instance, DatabaseEvent.Event.DELETED, database));
        }));
    }

    /** Opens and closes a connection with the given, possibly unsaved, settings. */
    public boolean testConnection(String instanceName, Database database) {
        // No event is posted, since a test changes nothing; the result is true only when
        // testConnection throws nothing.
        return run("test the connection of", instanceName, database.name(), (instance, api) -> api.testConnection(database));
    }

    /** The JDBC drivers the instance's server can load; none while it is not connected. */
    public List<Driver> getDrivers(String instanceName) {
        return databaseApi(instanceName).map(DatabaseApi::getDrivers).orElse(List.of());
    }

    private Optional<IntegrateInstance> instance(String instanceName) {
        return integrateInstanceManager.getIntegrateInstanceStore().getInstanceByName(instanceName);
    }

    private Optional<DatabaseApi> databaseApi(String instanceName) {
        return instance(instanceName).flatMap(integrateInstanceManager::getApiFactory).map(IntegrateApiFactory::getDatabaseApi);
    }

    private interface Operation {
        /**
         * Declared with throws Exception, so operations can throw checked exceptions such as
         * SQLException and run reports them like any other failure.
         */
        void run(IntegrateInstance instance, DatabaseApi api) throws Exception;
    }

    private boolean run(String action, String instanceName, String databaseName, Operation operation) {
        try {
            IntegrateInstance instance = instance(instanceName)
                    .orElseThrow(() -> new IllegalStateException("No Integrate instance '" + instanceName + "'"));
            IntegrateApiFactory apiFactory = integrateInstanceManager.getApiFactory(instance)
                    .orElseThrow(() -> new IllegalStateException("Integrate instance '" + instanceName + "' is not connected"));
            operation.run(instance, apiFactory.getDatabaseApi());
            return true;
        } catch (Exception e) {
            // The message names the verb, the database and the instance, e.g. action "stop" gives
            // "Failed to stop database 'a' of Integrate instance 'b': " followed by the cause's
            // message.
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(String.format(
                    "Failed to %s database '%s' of Integrate instance '%s': %s", action, databaseName, instanceName,
                    e.getLocalizedMessage()), e), StatusManager.LOG | StatusManager.SHOW);
            return false;
        }
    }

    private static void schedule(String name, Runnable runnable) {
        // The cast picks the ICoreRunnable overload of Job.create. The job ends normally even
        // after a failed operation, because run catches the exception and reports it itself.
        Job.create(name, (ICoreRunnable) monitor -> runnable.run()).schedule();
    }

    private void post(IntegrateInstance instance, DatabaseEvent.Event event, Database database) {
        // Handlers read the payload under the "data" key; Map.of rejects a null value, so the
        // database passed in must not be null.
        eventAdmin.postEvent(new Event(TOPIC, Map.of("data", new CoderIntegrateEvent<>(instance, new DatabaseEvent(event, database)))));
    }
}
