/*
 * Checks the "isSchemaTableSelection" property of SchemaTableTester against tree selections built
 * from path segments. A TableElement at the end of a path whose third segment is a Database is
 * expected to pass. A string in that place, a path without the table, or an empty selection is
 * expected to fail.
 */
package io.toro.coder.database.ui.navigator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.coder.database.ui.sql.TableElement;
import io.toro.integrate.core.database.Database;

import java.util.List;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.junit.Test;

public class SchemaTableTesterTest {

	private final SchemaTableTester tester = new SchemaTableTester();

	private final Database database = Database.builder().name("shop").build();

	private final TableElement table = new TableElement(null, new Database.Table(null, "PUBLIC", "ORDERS"), List.of());

	/** A table under a JDBC database in the third segment of the first path qualifies. */
	@Test
	public void tableUnderJdbcDatabaseIsSchemaTableSelection() {
		assertTrue(test("project", "databases", database, "schemas", table));
		// The same path with a plain string where the Database stood must fail, so the test checks
		// the type of the third segment.
		assertFalse(test("project", "databases", "other", "schemas", table));
		assertFalse(test("project", "databases", database, "schemas"));
		assertFalse(tester.test(new TreeSelection(), "isSchemaTableSelection", null, null));
	}

	/**
	 * Wraps all segments into a single TreePath and passes null for both the arguments and the
	 * expected value.
	 */
	private boolean test(Object... segments) {
		return tester.test(new TreeSelection(new TreePath(segments)), "isSchemaTableSelection", null, null);
	}
}
