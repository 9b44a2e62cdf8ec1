/*
 * Checks the three properties of DatabaseTester on databases built with each status and with
 * chosen names. The helper fixes an empty argument array and a null expected value, so only the
 * receiver and the property vary.
 */
package io.toro.coder.database.ui.operation;

import static io.toro.coder.database.ui.operation.DatabaseTester.IS_DATABASE_RESERVED;
import static io.toro.coder.database.ui.operation.DatabaseTester.IS_DATABASE_STARTED;
import static io.toro.coder.database.ui.operation.DatabaseTester.IS_DATABASE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.integrate.core.database.Database;

import org.junit.Test;

public class DatabaseTesterTest {

	private final DatabaseTester tester = new DatabaseTester();

	private boolean test(Database database, String property) {
		return tester.test(database, property, new Object[0], null);
	}

	/** Start shows when stopped, Stop when started; a database in error offers both. */
	@Test
	public void menuItemsFollowTheStatus() {
		for (Database.Status status : Database.Status.values()) {
			Database database = Database.builder().name("db").status(status).build();
			// Expected values are derived per status rather than listed, so a status added to the
			// enum is covered too. Any status other than STARTED reports stopped, and any other
			// than STOPPED reports started.
			assertEquals(status.name(), status != Database.Status.STARTED, test(database, IS_DATABASE_STOPPED));
			assertEquals(status.name(), status != Database.Status.STOPPED, test(database, IS_DATABASE_STARTED));
		}
	}

	/** Delete is hidden for the server's own databases. */
	@Test
	public void reservedNamesAreTheServersOwn() {
		// "internal" and "monitor" count as reserved; an ordinary name such as "orders" does not.
		assertTrue(test(Database.builder().name("internal").build(), IS_DATABASE_RESERVED));
		assertTrue(test(Database.builder().name("monitor").build(), IS_DATABASE_RESERVED));
		assertFalse(test(Database.builder().name("orders").build(), IS_DATABASE_RESERVED));
		// A String carrying a reserved name is expected to be false, so the property needs a
		// Database as its receiver.
		assertFalse(tester.test("internal", IS_DATABASE_RESERVED, new Object[0], null));
	}
}
