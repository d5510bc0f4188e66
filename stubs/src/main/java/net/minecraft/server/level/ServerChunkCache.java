/*
 * Stand-in for Minecraft's ServerChunkCache, which can't be had here (plain; see README). Holds the level's
 * chunk generator; like every chunk source here, it loads no chunks.
 */
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    private final ChunkGenerator generator;

    public ServerChunkCache(ChunkGenerator generator) {
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }
}
