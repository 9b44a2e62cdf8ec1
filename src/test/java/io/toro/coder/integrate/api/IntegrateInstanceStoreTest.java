/*
 * Checks which instances IntegrateInstanceStore finds in the home folder named by a system
 * property. Each subfolder is an instance and plain files are skipped. A home that does not exist
 * yields one instance, "local".
 */
package io.toro.coder.integrate.api;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntegrateInstanceStoreTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void clearHome() {
        System.clearProperty(IntegrateInstanceStore.HOME_PROPERTY);
    }

    private List<String> instanceNames(File home) throws Exception {
        // The property is set before the store is created and activated.
        System.setProperty(IntegrateInstanceStore.HOME_PROPERTY, home.getPath());
        IntegrateInstanceStore store = new IntegrateInstanceStore();
        store.activate();
        return store.getInstances().stream().map(IntegrateInstance::getName).collect(Collectors.toList());
    }

    @Test
    public void emptyHomeGetsTheLocalInstance() throws Exception {
        // Only a File object is made; the folder itself is never created.
        File home = new File(temp.getRoot(), "home");
        assertEquals(List.of("local"), instanceNames(home));
    }

    @Test
    public void everyFolderIsAnInstance() throws Exception {
        File home = temp.newFolder("home");
        new File(home, "dev").mkdir();
        new File(home, "prod").mkdir();
        // A plain file that must not be listed as an instance.
        new File(home, "notes.txt").createNewFile();
        assertEquals(List.of("dev", "prod"), instanceNames(home));
    }
}
