/*
 * Stand-in for Minecraft's QuartPos, which can't be had here (plain; see README): converts between
 * blocks and 4-block biome cells.
 */
package net.minecraft.core;

public final class QuartPos {
    /** The biome cell holding block coordinate {@code block} (floored). */
    public static int fromBlock(int block) {
        return block >> 2;
    }

    /** The first block coordinate of biome cell {@code quart}. */
    public static int toBlock(int quart) {
        return quart << 2;
    }
}
