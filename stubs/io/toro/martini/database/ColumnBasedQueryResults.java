// Stands in for the integration server's client API (not available here): a page of rows from a
// query, each row a list of strings in column order.
package io.toro.martini.database;

import java.util.List;

public class ColumnBasedQueryResults extends AbstractPaginatedDatabaseQueryResults<List<String>> {

    private final List<ColumnDefinition> columnDefinitions;

    public ColumnBasedQueryResults(List<ColumnDefinition> columnDefinitions, List<List<String>> rows,
            long totalResults, int page, int limit, long responseTime, long skipTime, long parseTime) {
        super(rows, totalResults, page, limit, responseTime, skipTime, parseTime);
        this.columnDefinitions = columnDefinitions;
    }

    public List<ColumnDefinition> columnDefinitions() {
        return columnDefinitions;
    }
}
