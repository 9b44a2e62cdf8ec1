package io.toro.coder.database.ui.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.eclipse.core.databinding.observable.Realm;
import org.junit.Test;

/**
 * The editor reruns on the current page only while the last run (a copy of the query) equals the
 * query, so equality follows the connection and SQL values.
 */
public class DatabaseQueryTest {

	@Test
	public void copyEqualsUntilEdited() {
		Realm.runWithDefault(new Realm() {
			@Override
			public boolean isCurrent() {
				return true;
			}
		}, () -> {
			final JdbcDatabaseQuery query = new JdbcDatabaseQuery();
			query.setConnection("h2");
			query.setQuery("SELECT 1");
			final JdbcDatabaseQuery lastRun = query.copy();
			assertEquals(lastRun, query);
			assertEquals(lastRun.hashCode(), query.hashCode());
			query.setQuery("SELECT 2");
			assertNotEquals(lastRun, query);
			query.setQuery("SELECT 1");
			query.setConnection("other");
			assertNotEquals(lastRun, query);
		});
	}
}
