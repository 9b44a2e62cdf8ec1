package io.toro.coder.integrate.api;

import io.toro.integrate.core.IntegrateApiFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * An Integrate instance: a folder under the Integrate home whose server the
 * {@link IntegrateInstanceManager} connects. Its workspace project has the same name.
 */
public class IntegrateInstance {

    private final String name;
    private final Path folder;
    private volatile IntegrateApiFactory apiFactory;

    IntegrateInstance(String name, Path folder) {
        this.name = name;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    /** True while the instance's server is open. */
    public boolean isConnected() {
        IntegrateApiFactory factory = apiFactory;
        return factory != null && factory.isOpen();
    }

    Optional<IntegrateApiFactory> getApiFactory() {
        return isConnected() ? Optional.of(apiFactory) : Optional.empty();
    }

    synchronized void connect() throws IOException {
        if (!isConnected()) {
            apiFactory = IntegrateApiFactory.open(folder);
        }
    }

    synchronized void disconnect() {
        if (apiFactory != null) {
            apiFactory.close();
            apiFactory = null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
