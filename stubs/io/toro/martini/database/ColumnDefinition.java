// Stands in for the integration server's client API (not available here): one column of a
// column-based query result.
package io.toro.martini.database;

/**
 * @param name the column label
 * @param dataType the database's type name of the column, e.g. "VARCHAR"
 */
public record ColumnDefinition(String name, String dataType) {
}
