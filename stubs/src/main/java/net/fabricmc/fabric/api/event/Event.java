/*
 * Stand-in for the Fabric API's Event, which can't be had here (plain; see README): it keeps the
 * callbacks registered on it so the stand-in host can call them.
 */
package net.fabricmc.fabric.api.event;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The callbacks of type {@code T} registered on one event, in registration order. */
public final class Event<T> {

    private final List<T> callbacks = new CopyOnWriteArrayList<>();

    public void register(T callback) {
        callbacks.add(callback);
    }

    /** What has been registered, for the host to call when the event happens. */
    public List<T> callbacks() {
        return Collections.unmodifiableList(callbacks);
    }
}
