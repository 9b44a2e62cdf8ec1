package io.toro.coder.database.ui.query;

/**
 * Query model of a SQL query file: the name of a JDBC database connection and the SQL text. It is
 * saved as the JSON of its connection and query properties.
 */
public class JdbcDatabaseQuery extends DatabaseQuery<JdbcDatabaseQuery> {

	@Override
	public JdbcDatabaseQuery copy() {
		final JdbcDatabaseQuery copy = new JdbcDatabaseQuery();
		copy.setConnection(getConnection());
		copy.setQuery(getQuery());
		return copy;
	}
}
