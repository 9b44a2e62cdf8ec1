/*
 * Holds the help context ids of the database UI plugin as string constants; the class cannot be
 * instantiated, because its only constructor throws.
 */
package io.toro.coder.database.ui.help;

import io.toro.coder.help.HelpContextConstants;

@HelpContextConstants(pluginId = "io.toro.coder.database.ui")
public abstract class DatabaseHelpContexts {

	private DatabaseHelpContexts() {
		throw new UnsupportedOperationException();
	}
	
	public static final String NEW_DATABASE_CONNECTION_WIZARD = "io.toro.coder.database.ui.new_database_connection_wizard";
	
	/**
	 * Returned by the navigator help provider when a database list or a database is the target.
	 */
	public static final String NAVIGATOR_DATABASE = "io.toro.coder.database.ui.navigator_database";
	
}
