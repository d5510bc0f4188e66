/*
 * Stand-in for Minecraft's MinecraftServer, which can't be had here (plain; see README). It keeps no
 * levels or players, and runs the tasks handed to it at once, on the caller's thread.
 */
package net.minecraft.server;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ServerLevelData;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();

    /** How far from the world spawn players appear: the game's default of 10 blocks. */
    public int getSpawnRadius(ServerLevel level) {
        return 10;
    }

    /** The level of {@code dimension}, or null: none are kept here. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return null;
    }

    /** The overworld, or null: none is kept here. */
    public ServerLevel overworld() {
        return null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Runs {@code task} on the server thread and answers its result; here it runs at once. */
    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.completedFuture(task.get());
    }

    /** Runs {@code task} on the server thread; here it runs at once. */
    public void execute(Runnable task) {
        task.run();
    }

    /** Sets a new world's spawn once, when the world is created; vanilla's search is not rebuilt. */
    private static void setInitialSpawn(ServerLevel level, ServerLevelData levelData, boolean generateBonusChest,
            boolean debug) {
    }
}
