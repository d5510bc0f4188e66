/*
 * Stand-in for NeoForge's ServerStoppingEvent, which can't be had here (plain; see README).
 */
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted when a server begins to stop. */
public class ServerStoppingEvent extends Event {

    public ServerStoppingEvent(MinecraftServer server) {
    }
}
