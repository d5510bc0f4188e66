/*
 * Stand-in for the Fabric API's ClientTickEvents, which can't be had here (plain; see README).
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Client tick events; the host calls their callbacks. */
public final class ClientTickEvents {

    /** Called at the end of each client tick. */
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

    @FunctionalInterface
    public interface EndTick {

        void onEndTick(Minecraft client);
    }
}
