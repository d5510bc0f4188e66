/*
 * Stand-in for Minecraft's BlockPos, which can't be had here (plain; see README): a block's x, y
 * and z.
 */
package net.minecraft.core;

/** The position of a block. */
public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** The position {@code dy} blocks higher (lower when negative). */
    public BlockPos above(int dy) {
        return new BlockPos(x, y + dy, z);
    }

    /** The position at height {@code y} in this column. */
    public BlockPos atY(int y) {
        return new BlockPos(x, y, z);
    }

    /** {@code x, y, z}. */
    public String toShortString() {
        return x + ", " + y + ", " + z;
    }
}
