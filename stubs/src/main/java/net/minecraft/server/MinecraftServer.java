/*
 * Stand-in for Minecraft's MinecraftServer, which can't be had here (plain; see README).
 */
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    /** How far from the world spawn players appear: the game's default of 10 blocks. */
    public int getSpawnRadius(ServerLevel level) {
        return 10;
    }
}
