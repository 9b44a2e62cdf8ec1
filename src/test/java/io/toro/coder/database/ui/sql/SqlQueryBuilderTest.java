/*
 * Checks the SQL text built from table and column metadata. A table alone gives a bare SELECT or
 * INSERT, and a column list gives statements in which each column becomes a named parameter,
 * spelled as the column name in camel case.
 */
package io.toro.coder.database.ui.sql;

import static org.junit.Assert.assertEquals;

import io.toro.integrate.core.database.Database;

import java.util.List;

import org.junit.Test;

public class SqlQueryBuilderTest {

    /**
     * Both columns belong to table "people". The column-list builders are given no table, so the
     * FROM and INTO names must come from the columns.
     */
    private final List<Database.Table.Column> columns = List.of(
            new Database.Table.Column("people", "first_name", "VARCHAR", 20, "YES"),
            new Database.Table.Column("people", "last_name", "VARCHAR", 20, "NO"));

    @Test
    public void selectStatements() {
        // Only the table name is printed; the "PUBLIC" schema is not put in front of it.
        assertEquals("SELECT *\nFROM\n    people",
                SqlQueryBuilder.generateSelectStatement(new Database.Table(null, "PUBLIC", "people")));
        assertEquals("SELECT *\nFROM\n    people\nWHERE (\n    first_name = :firstName\n    OR last_name = :lastName\n)",
                SqlQueryBuilder.generateSelectOrStatement(columns));
        // An empty column list is expected to give an empty string, not a statement.
        assertEquals("", SqlQueryBuilder.generateSelectAndStatement(List.of()));
    }

    @Test
    public void insertStatements() {
        assertEquals("INSERT INTO people",
                SqlQueryBuilder.generateInsertStatement(new Database.Table(null, "PUBLIC", "people")));
        assertEquals("INSERT INTO people (\n    first_name,\n    last_name\n)\nVALUES (\n    :firstName,\n    :lastName\n)",
                SqlQueryBuilder.generateInsertStatement(columns));
    }

    @Test
    public void snakeCaseToCamelCase() {
        assertEquals("firstName", SqlQueryBuilder.snakeCaseToCamelCase("FIRST_NAME"));
        assertEquals("orderItemId", SqlQueryBuilder.snakeCaseToCamelCase("order-item-id"));
        assertEquals("firstName", SqlQueryBuilder.snakeCaseToCamelCase("FirstName"));
        assertEquals("AB", SqlQueryBuilder.snakeCaseToCamelCase("a_b"));
    }
}
