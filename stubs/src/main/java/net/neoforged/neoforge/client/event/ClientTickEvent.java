/*
 * Stand-in for NeoForge's ClientTickEvent, which can't be had here (plain; see README).
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus after each client tick. */
public abstract class ClientTickEvent extends Event {

    /** Posted after each client tick. */
    public static class Post extends ClientTickEvent {
    }
}
