/*
 * Stand-in for Minecraft's Heightmap, which can't be had here (plain; see README). Stores, per column of a
 * chunk, the first free height above the blocks it was told about.
 */
package net.minecraft.world.level.levelgen;

import java.util.Arrays;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    /** Indexed by {@code z * 16 + x}. */
    private final int[] heights = new int[256];

    /** A heightmap at the chunk's bottom in every column. */
    public Heightmap(ChunkAccess chunk) {
        Arrays.fill(heights, chunk.getMinBuildHeight());
    }

    /**
     * Records that {@code state} stands at {@code y} in column (x, z), raising the column to y + 1 when that
     * is higher; every state counts. Returns whether the column changed.
     */
    public boolean update(int x, int y, int z, BlockState state) {
        int i = (z & 15) << 4 | (x & 15);
        if (y + 1 <= heights[i]) {
            return false;
        }
        heights[i] = y + 1;
        return true;
    }

    /** One above the highest recorded block of column (x, z). */
    public int getFirstAvailable(int x, int z) {
        return heights[(z & 15) << 4 | (x & 15)];
    }

    public enum Types {
        WORLD_SURFACE_WG,
        OCEAN_FLOOR_WG,
        OCEAN_FLOOR,
        MOTION_BLOCKING
    }
}
