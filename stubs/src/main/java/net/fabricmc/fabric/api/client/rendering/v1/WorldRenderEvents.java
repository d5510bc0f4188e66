/*
 * Stand-in for the Fabric API's WorldRenderEvents, which can't be had here (plain; see README).
 */
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/** World rendering events; the host calls their callbacks. */
public final class WorldRenderEvents {

    /** Called once each frame, after the world is rendered. */
    public static final Event<End> END = new Event<>();

    @FunctionalInterface
    public interface End {

        void onEnd(WorldRenderContext context);
    }
}
