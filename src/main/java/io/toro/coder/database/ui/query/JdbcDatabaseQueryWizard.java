package io.toro.coder.database.ui.query;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

/**
 * New SQL query wizard: writes name.sql, the JSON of a query with the chosen connection and empty
 * SQL, in the chosen queries folder and opens it.
 */
public class JdbcDatabaseQueryWizard extends AbstractDatabaseQueryWizard<JdbcDatabaseQuery> {

	static final String FILE_EXTENSION = "sql";

	private JdbcDatabaseQueryWizardPage page;

	public JdbcDatabaseQueryWizard() {
		super("New SQL Query", CoderUIPlugin.getImageDescriptor(Images.DATABASE_WIZARD));
	}

	@Override
	public void addPages() {
		// init has run by now, so a database selected in the navigator is the default connection.
		addPage(page = new JdbcDatabaseQueryWizardPage(defaultConnection));
	}

	@Override
	public JdbcDatabaseQuery makeDatabaseQuery() {
		final JdbcDatabaseQuery query = new JdbcDatabaseQuery();
		query.setConnection(page.getConnection());
		return query;
	}

	@Override
	public String getLocation() {
		return page.getLocation();
	}

	@Override
	public String getFileExtension() {
		return FILE_EXTENSION;
	}

	@Override
	public String fileName() {
		return page.getFileName();
	}
}
