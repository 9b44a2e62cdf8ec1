/*
 * Keys handed to CoderUIPlugin, which loads /icons/<key>.png and falls back to the placeholder
 * icon when that resource is absent, so a key without a file shows the placeholder instead of
 * failing.
 */
package io.toro.coder.ui;

/**
 * Image keys for {@link CoderUIPlugin#getImage(String)}; each names a PNG under icons/.
 */
public final class Images {

    /**
     * Each value is the PNG's base name exactly; changing a value means renaming its file.
     */
    public static final String DATABASE = "database";
    public static final String DATABASE_WIZARD = "database_wizard";
    public static final String JAVA = "java";
    public static final String PLAY = "play";
    public static final String REFRESH = "refresh";
    public static final String SERVER = "server";
    public static final String SQL_FUNCTION = "sql_function";
    public static final String SQL_FUNCTION_COLUMN = "sql_function_column";
    public static final String SQL_SCHEMA = "sql_schema";
    public static final String SQL_TABLE = "sql_table";
    public static final String SQL_TABLE_COLUMN = "sql_table_column";
    public static final String STOP = "stop";
    public static final String URL = "url";
    public static final String USER_ACTIVE_AVATAR = "user_active_avatar";
    public static final String WARNING = "warning";

    private Images() {
    }
}
