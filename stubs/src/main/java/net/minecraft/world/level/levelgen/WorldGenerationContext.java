/*
 * Stand-in for Minecraft's WorldGenerationContext, which can't be had here (plain: holds the
 * generator's height range; see README).
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The height range that world generation (heights, anchors) works in: the generator's. */
public class WorldGenerationContext {
    private final int minY;
    private final int height;

    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
        this.minY = generator.getMinY();
        this.height = generator.getGenDepth();
    }

    public int getMinGenY() {
        return minY;
    }

    public int getGenDepth() {
        return height;
    }
}
