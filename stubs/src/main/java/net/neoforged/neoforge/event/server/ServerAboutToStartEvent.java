/*
 * Stand-in for NeoForge's ServerAboutToStartEvent, which can't be had here (plain; see README).
 */
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted when a server is about to start, before its levels load. */
public class ServerAboutToStartEvent extends Event {

    public ServerAboutToStartEvent(MinecraftServer server) {
    }
}
