/*
 * Builds SQL text templates from a table or a list of its columns: a bare SELECT or INSERT INTO
 * naming the whole table, a SELECT whose WHERE clause tests each column against a named parameter,
 * joined by AND or OR, and a full INSERT with a column list and matching VALUES parameters. The
 * column-based builders take parameter names from snakeCaseToCamelCase. All methods are static and
 * share only the INDENT constant. The private constructor means the class cannot be instantiated
 * or subclassed from outside.
 */
package io.toro.coder.database.ui.sql;

import io.toro.integrate.core.database.Database;

import java.beans.Introspector;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public abstract class SqlQueryBuilder {

    /**
     * Placed after each line break inside a clause, so every column or test sits one level in from
     * its keyword.
     */
    private static final String INDENT = "    ";

    private SqlQueryBuilder() {
    }

    public static String generateSelectStatement(Database.Table table) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT *\n");
        builder.append("FROM\n").append(INDENT).append(table.name());
        return builder.toString();
    }

    public static String generateSelectAndStatement(List<Database.Table.Column> tableColumns) {
        return generateSelectStatement(tableColumns, "AND");
    }

    public static String generateSelectOrStatement(List<Database.Table.Column> tableColumns) {
        return generateSelectStatement(tableColumns, "OR");
    }

    /**
     * Only the first column's table name is used, so the list is expected to hold columns of one
     * table; an empty list yields an empty string. For example, columns user_id and first_name
     * with "AND" give "WHERE (\n    user_id = :userId\n    AND first_name = :firstName\n)".
     */
    public static String generateSelectStatement(List<Database.Table.Column> tableColumns, String delimiter) {
        StringBuilder builder = new StringBuilder();
        if (!tableColumns.isEmpty()) {
            String tableName = tableColumns.get(0).tableName();
            builder.append("SELECT *\n");
            builder.append("FROM\n").append(INDENT).append(tableName).append("\n");
            builder.append("WHERE (\n").append(INDENT);
            builder.append(tableColumns.stream()
                                       .map(c -> new StringBuilder(String.valueOf(c.name())).append(" = :").append(snakeCaseToCamelCase(c.name())).toString())
                                       .collect(Collectors.joining(new StringBuilder("\n").append(INDENT).append(delimiter).append(" ").toString())));
            builder.append("\n)");
        }
        return builder.toString();
    }

    public static String generateInsertStatement(Database.Table table) {
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ").append(table.name());
        return builder.toString();
    }

    /**
     * An empty list yields an empty string. Columns and parameters are emitted from the same
     * stream order, so the nth VALUES parameter always belongs to the nth column; for example,
     * first_name appears as :firstName in the same position.
     */
    public static String generateInsertStatement(List<Database.Table.Column> tableColumns) {
        StringBuilder builder = new StringBuilder();
        if (!tableColumns.isEmpty()) {
            String tableName = tableColumns.get(0).tableName();
            builder.append("INSERT INTO ").append(tableName).append(" (\n").append(INDENT);
            builder.append(tableColumns.stream()
                                       .map(Database.Table.Column::name)
                                       .collect(Collectors.joining(",\n" + INDENT)));
            builder.append("\n)").append("\n");
            builder.append("VALUES (\n").append(INDENT)
                   .append(tableColumns.stream()
                                       .map(c -> new StringBuilder(":").append(snakeCaseToCamelCase(c.name())).toString())
                                       .collect(Collectors.joining(",\n" + INDENT)));
            builder.append("\n)");
        }
        return builder.toString();
    }

    /**
     * For example, "first_name" splits into [first, name], which becomes "FirstName" and then
     * "firstName". A single token such as "userId" is split by character type into [user, Id],
     * which gives "userId" again. "A_B" becomes "AB", which decapitalize leaves unchanged because
     * its first two letters are uppercase.
     */
    public static String snakeCaseToCamelCase(String text) {
        String[] tokens = text.split("_|-");
        if (tokens.length <= 1) {
            // probably not snake case after all. Try camelCase
            tokens = StringUtils.splitByCharacterTypeCamelCase(text);
        }
        return Introspector.decapitalize(Arrays.stream(tokens)
                                  .map(String::toLowerCase)
                                  .map(WordUtils::capitalize)
                                  .collect(Collectors.joining()));
    }
}
