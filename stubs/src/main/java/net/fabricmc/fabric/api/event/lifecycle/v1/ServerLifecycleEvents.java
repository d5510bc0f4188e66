/*
 * Stand-in for the Fabric API's ServerLifecycleEvents, which can't be had here (plain; see README).
 */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Events for a server starting and stopping; the host calls their callbacks. */
public final class ServerLifecycleEvents {

    public static final Event<ServerStarting> SERVER_STARTING = new Event<>();
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>();

    @FunctionalInterface
    public interface ServerStarting {

        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {

        void onServerStopping(MinecraftServer server);
    }
}
