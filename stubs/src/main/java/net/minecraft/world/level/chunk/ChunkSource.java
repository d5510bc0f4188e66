/*
 * Stand-in for Minecraft's ChunkSource, which can't be had here (plain; see README): a level's
 * chunks and light engine. No chunks are loaded here.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ChunkSource {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    /** The chunk at chunk coordinates (x, z), loading it if {@code load}; null here, as none are kept. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        return null;
    }

    /** The chunk at chunk coordinates (x, z) if it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, false);
    }

    public int getLoadedChunksCount() {
        return 0;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
