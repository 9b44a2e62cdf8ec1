// Stands in for the integration server and its client API (not available here): opening an
// instance folder plays the server of that instance, and the factory hands out its APIs.
package io.toro.integrate.core;

import io.toro.integrate.core.database.DatabaseApi;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The client of one instance's server. {@link #open(Path)} starts the server on the instance
 * folder (its enabled databases start too) and {@link #close()} stops it.
 */
public final class IntegrateApiFactory implements AutoCloseable {

    private final DatabaseApi databaseApi;
    private volatile boolean open = true;

    private IntegrateApiFactory(DatabaseApi databaseApi) {
        this.databaseApi = databaseApi;
    }

    public static IntegrateApiFactory open(Path instanceFolder) throws IOException {
        return new IntegrateApiFactory(DatabaseApi.open(instanceFolder));
    }

    public DatabaseApi getDatabaseApi() {
        return databaseApi;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
        databaseApi.close();
    }
}
