/*
 * Stand-in for Minecraft's LevelChunk, which can't be had here (plain; see README): a chunk loaded
 * in a level. Light is not computed here. Implements the companion mod's ICubicColumn as the woven
 * class would.
 */
package net.minecraft.world.level.chunk;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

public class LevelChunk extends ChunkAccess implements ICubicColumn {
    private final ChunkSkyLightSources skyLightSources = new ChunkSkyLightSources();

    /** A chunk at {@code pos} spanning the given range, whose bottom and height are whole sections. */
    public LevelChunk(ChunkPos pos, LevelHeightAccessor range) {
        super(pos, range);
    }

    /** Whether the chunk's light is up to date: never, as light is not computed here. */
    public boolean isLightCorrect() {
        return false;
    }

    public ChunkSkyLightSources getSkyLightSources() {
        return skyLightSources;
    }

    /** No cube state: this stand-in column is not cubic. */
    @Override
    public CubicColumnState bcc$state() {
        return null;
    }
}
