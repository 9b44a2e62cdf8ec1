// Stands in for the integration server's client API (not available here): the common view of a
// database the server manages.
package io.toro.martini.database;

/**
 * A database of the server, whatever its kind.
 *
 * @param <T> the database type itself
 */
public interface Database<T extends Database<T>> {

    enum Type {
        CASSANDRA, JDBC, MONGODB, REDIS, UNRECOGNIZED
    }

    enum Status {
        STARTED, STOPPED, ERROR
    }

    String name();

    Type type();

    Status status();
}
