// Stands in for the integration server's client API (not available here): one page of a query's
// results.
package io.toro.martini.database;

import java.util.List;

/**
 * One zero-based page of a query result, with the total over all pages and the times the server
 * spent (milliseconds) running the query, skipping to the page and reading its rows.
 *
 * @param <R> the type of one result item
 */
public abstract class AbstractPaginatedDatabaseQueryResults<R> {

    private final List<R> items;
    private final long totalResults;
    private final int page;
    private final int limit;
    private final long responseTime;
    private final long skipTime;
    private final long parseTime;

    protected AbstractPaginatedDatabaseQueryResults(List<R> items, long totalResults, int page, int limit,
            long responseTime, long skipTime, long parseTime) {
        this.items = items;
        this.totalResults = totalResults;
        this.page = page;
        this.limit = limit;
        this.responseTime = responseTime;
        this.skipTime = skipTime;
        this.parseTime = parseTime;
    }

    public List<R> items() {
        return items;
    }

    public long totalResults() {
        return totalResults;
    }

    public int page() {
        return page;
    }

    public int limit() {
        return limit;
    }

    /** 5 results with limit 2 make 3 pages; no results make 0. */
    public int totalPages() {
        return limit <= 0 ? 0 : (int) ((totalResults + limit - 1) / limit);
    }

    public long responseTime() {
        return responseTime;
    }

    public long skipTime() {
        return skipTime;
    }

    public long parseTime() {
        return parseTime;
    }

    public Pageable toPageable() {
        return new Pageable(page, limit);
    }
}
