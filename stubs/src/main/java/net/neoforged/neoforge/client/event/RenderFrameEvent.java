/*
 * Stand-in for NeoForge's RenderFrameEvent, which can't be had here (plain; see README).
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus after each rendered frame. */
public abstract class RenderFrameEvent extends Event {

    /** Posted after each frame is rendered. */
    public static class Post extends RenderFrameEvent {
    }
}
