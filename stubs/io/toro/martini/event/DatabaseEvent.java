// Stands in for the integration server's client API (not available here): what happened to one
// of the server's databases.
package io.toro.martini.event;

import io.toro.martini.database.Database;

/**
 * @param event what happened
 * @param database the database as it is after the change
 */
public record DatabaseEvent(Event event, Database<?> database) {

    public enum Event {
        SAVED, DELETED, STARTED, STOPPED, FAILED
    }
}
