// Stands in for the integration server's client API (not available here): a database reached
// through a JDBC driver.
package io.toro.martini.database;

public interface JdbcDatabase extends Database<JdbcDatabase> {
}
