/*
 * Gives the database UI its localized message text, looked up by key from one resource bundle.
 * Each key constant is paired with a static accessor, and getMessage serves any key given as a
 * string.
 */
package io.toro.coder.database.ui;

import io.toro.coder.xtend.common.annotations.Messages;

import java.util.ResourceBundle;

@Messages
public class DatabaseMessages {

    /**
     * The bundle's base name is this class's fully qualified name, and it is loaded once when the
     * class initializes. If no bundle matches, initialization fails and every accessor here
     * becomes unusable.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(DatabaseMessages.class.getName());

    /**
     * Each key constant must match an entry in the bundle, and the accessor after it passes that
     * constant to the bundle. Changing a constant's text therefore changes which entry the
     * accessor reads.
     */
    public static final String SUCCESS_CONNECTION = "success_connection";

    /**
     * Reads any key directly from the bundle. A key with no entry throws MissingResourceException
     * instead of returning null, and a null key throws NullPointerException.
     */
    public static String getMessage(String key) {
        return resourceBundle.getString(key);
    }

    public static String successConnection() {
        return resourceBundle.getString(SUCCESS_CONNECTION);
    }

    public static final String DUPLICATE_QUERY_NAME = "duplicate_query_name";

    public static String duplicateQueryName() {
        return resourceBundle.getString(DUPLICATE_QUERY_NAME);
    }

    public static final String START_DATABASE = "start_database";

    public static String startDatabase() {
        return resourceBundle.getString(START_DATABASE);
    }

    public static final String NO_AVAILABLE_CONNECTIONS = "no_available_connections";

    public static String noAvailableConnections() {
        return resourceBundle.getString(NO_AVAILABLE_CONNECTIONS);
    }

    public static final String ENTER_DB_NAME = "enter_db_name";

    public static String enterDbName() {
        return resourceBundle.getString(ENTER_DB_NAME);
    }

    public static final String DATABASE_WIZARD_DESC = "database_wizard_desc";

    public static String databaseWizardDesc() {
        return resourceBundle.getString(DATABASE_WIZARD_DESC);
    }

    public static final String LOCATION_MUST_BE_QUERIES_FOLDER = "location_must_be_queries_folder";

    public static String locationMustBeQueriesFolder() {
        return resourceBundle.getString(LOCATION_MUST_BE_QUERIES_FOLDER);
    }

    public static final String STOP_DATABASE = "stop_database";

    public static String stopDatabase() {
        return resourceBundle.getString(STOP_DATABASE);
    }

    public static final String DB_NAME_EXISTS = "db_name_exists";

    public static String dbNameExists() {
        return resourceBundle.getString(DB_NAME_EXISTS);
    }

    public static final String AUTO_START = "auto_start";

    public static String autoStart() {
        return resourceBundle.getString(AUTO_START);
    }

    public static final String CONNECTION_MUST_BE_SELECTED = "connection_must_be_selected";

    public static String connectionMustBeSelected() {
        return resourceBundle.getString(CONNECTION_MUST_BE_SELECTED);
    }

    public static final String DATABASE_WIZARD_TITLE = "database_wizard_title";

    public static String databaseWizardTitle() {
        return resourceBundle.getString(DATABASE_WIZARD_TITLE);
    }

    public static final String NEW_DB_NAME = "new_db_name";

    public static String newDbName() {
        return resourceBundle.getString(NEW_DB_NAME);
    }

    public static final String INVALID_DATABASE_CONNECTION = "invalid_database_connection";

    public static String invalidDatabaseConnection() {
        return resourceBundle.getString(INVALID_DATABASE_CONNECTION);
    }

}
