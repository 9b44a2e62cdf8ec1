// Stands in for the integration server's client API (not available here): a zero-based page
// request.
package io.toro.martini.database;

public final class Pageable {

    private final int pageNumber;
    private final int pageSize;

    public Pageable(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /** Index of the first item of this page, e.g. page 2 of size 50 starts at 100. */
    public int getOffset() {
        return pageNumber * pageSize;
    }

    public Pageable next() {
        return new Pageable(pageNumber + 1, pageSize);
    }

    public Pageable previousOrFirst() {
        return pageNumber == 0 ? this : new Pageable(pageNumber - 1, pageSize);
    }
}
