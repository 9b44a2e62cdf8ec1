/*
 * Checks how workspace paths are read. A path is a queries path when the segments after the
 * project are core/queries, at any depth below that, and the first segment names the instance.
 */
package io.toro.coder.filesystem.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Path;
import org.junit.Test;

public class CoderResourceUtilTest {

    @Test
    public void queriesFolderPathIsCoreQueriesOfTheProjectAndBelow() {
        assertTrue(CoderResourceUtil.isQueriesFolderPath(new Path("/demo/core/queries")));
        assertTrue(CoderResourceUtil.isQueriesFolderPath(new Path("/demo/core/queries/reports/a.sql")));
        // This path stops above queries, so it does not count.
        assertFalse(CoderResourceUtil.isQueriesFolderPath(new Path("/demo/core")));
        assertFalse(CoderResourceUtil.isQueriesFolderPath(new Path("/demo/src/queries")));
        // Here "core" is the project, so only "queries" follows it.
        assertFalse(CoderResourceUtil.isQueriesFolderPath(new Path("/core/queries")));
    }

    @Test
    public void instanceNameIsTheFirstSegment() {
        assertEquals("demo", CoderResourceUtil.getInstanceName(new Path("/demo/core/queries/a.sql")));
        // The root has no segments, so it has no instance name.
        assertNull(CoderResourceUtil.getInstanceName(Path.ROOT));
    }
}
