package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;

/**
 * An event of an Integrate instance's server, posted as the "data" property of the IDE's
 * coder/integrate/* topics.
 *
 * @param <T> the server's event type
 */
public class CoderIntegrateEvent<T> {

    private final IntegrateInstance instance;
    private final T event;

    public CoderIntegrateEvent(IntegrateInstance instance, T event) {
        this.instance = instance;
        this.event = event;
    }

    public IntegrateInstance getInstance() {
        return instance;
    }

    public T getEvent() {
        return event;
    }
}
