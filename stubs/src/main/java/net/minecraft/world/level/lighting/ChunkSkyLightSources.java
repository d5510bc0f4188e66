/*
 * Stand-in for Minecraft's ChunkSkyLightSources, which can't be had here (plain; see README): where
 * sky light starts in each column of a chunk. Light is not computed here, so no column has a source.
 */
package net.minecraft.world.level.lighting;

public class ChunkSkyLightSources {
    /** The lowest height sky light shines down from in column (x, z): {@code Integer.MIN_VALUE}, none. */
    public int getLowestSourceY(int x, int z) {
        return Integer.MIN_VALUE;
    }
}
