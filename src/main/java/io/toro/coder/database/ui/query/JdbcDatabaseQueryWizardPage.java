package io.toro.coder.database.ui.query;

import io.toro.martini.database.Database;

/**
 * Page of the new SQL query wizard: location, name and a started JDBC database as connection.
 */
public class JdbcDatabaseQueryWizardPage extends AbstractDatabaseQueryWizardPage {

	public JdbcDatabaseQueryWizardPage(final String defaultConnection) {
		super(defaultConnection, "SQL Query", "Create a SQL query file in a queries folder.");
	}

	@Override
	public String getFileExtension() {
		return JdbcDatabaseQueryWizard.FILE_EXTENSION;
	}

	@Override
	public Database.Type getDatabaseType() {
		return Database.Type.JDBC;
	}
}
