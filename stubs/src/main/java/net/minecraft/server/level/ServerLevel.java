/*
 * Stand-in for Minecraft's ServerLevel, which can't be had here (plain; see README). Holds its server, its
 * chunk source's generator, its players and its game time; implements the companion mod's ICubicServerLevel
 * as the woven class would.
 */
package net.minecraft.server.level;

import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;

public class ServerLevel extends Level implements ICubicServerLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private long gameTime;

    public ServerLevel(MinecraftServer server, Holder<DimensionType> dimensionType, ChunkGenerator generator) {
        super(dimensionType);
        this.server = server;
        this.chunkSource = new ServerChunkCache(generator);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The live list of the players in this level; a ServerPlayer adds itself when made. */
    public List<ServerPlayer> players() {
        return players;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** The target of the mod's ServerLevelMixin; here a tick only advances the game time. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
    }

    /** No cube data: this stand-in level is not cubic. */
    @Override
    public CubicServerLevel bcc$cubic() {
        return null;
    }
}
