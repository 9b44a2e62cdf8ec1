/*
 * Contract for one database type, giving the id of its editor and a factory for new named
 * databases.
 */
package io.toro.coder.database.ui;

import io.toro.martini.database.Database;

public interface IntegrateDatabaseSupport {

    public static final String P_DB_TYPE = "databaseType";

    public Database.Type getType();

    public String getEditorId();

    public Database<?> newDatabase(String name);
}
