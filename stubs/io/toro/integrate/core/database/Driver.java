// Stands in for the integration server's client API (not available here): a JDBC driver the
// server can load.
package io.toro.integrate.core.database;

/**
 * @param name what users call the driver, e.g. "H2"
 * @param className the java.sql.Driver class
 * @param templateUrl an example URL to start from
 */
public record Driver(String name, String className, String templateUrl) {
}
