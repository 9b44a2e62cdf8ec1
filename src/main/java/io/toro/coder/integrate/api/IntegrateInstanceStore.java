/*
 * Declarative-services component that scans the Integrate home once, on activation, and then keeps
 * the instance list fixed. Folders added to the home later are not seen until the component is
 * activated again. Instances are kept in name order, and lookup by name returns the first exact
 * match.
 */
package io.toro.coder.integrate.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * The Integrate instances: one per folder of the Integrate home, which the system property
 * {@value #HOME_PROPERTY} names (default {@code ~/.integrate}). An empty home gets the instance
 * {@value #DEFAULT_INSTANCE}.
 */
@Component(service = IntegrateInstanceStore.class)
public class IntegrateInstanceStore {

    static final String HOME_PROPERTY = "integrate.home";
    private static final String DEFAULT_INSTANCE = "local";

    /**
     * Empty until activate runs, so callers before activation see no instances.
     */
    private List<IntegrateInstance> instances = List.of();

    @Activate
    void activate() throws IOException {
        // Example: with no property set and user.home /home/user, the home is
        // /home/user/.integrate.
        Path home = Paths.get(System.getProperty(HOME_PROPERTY, System.getProperty("user.home") + "/.integrate"));
        Files.createDirectories(home);
        try (Stream<Path> folders = Files.list(home)) {
            // Plain files in the home do not count, so a home that holds only files still gets the
            // default folder.
            if (folders.noneMatch(Files::isDirectory)) {
                Files.createDirectories(home.resolve(DEFAULT_INSTANCE));
            }
        }
        // The home is listed a second time so that the list includes a default folder created just
        // above.
        try (Stream<Path> folders = Files.list(home)) {
            // Sorted by path, which orders folders of one home by name; for example, dev comes
            // before local.
            instances = folders.filter(Files::isDirectory).sorted()
                    .map(folder -> new IntegrateInstance(folder.getFileName().toString(), folder))
                    .collect(Collectors.toUnmodifiableList());
        }
    }

    public List<IntegrateInstance> getInstances() {
        return instances;
    }

    public Optional<IntegrateInstance> getInstanceByName(String name) {
        return instances.stream().filter(instance -> instance.getName().equals(name)).findFirst();
    }
}
