/*
 * Stand-in for Minecraft's IntegratedServer, which can't be had here (plain; see README): the server of a
 * singleplayer world, a plain server.
 */
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
