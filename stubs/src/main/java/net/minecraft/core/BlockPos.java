/*
 * Stand-in for Minecraft's BlockPos, which can't be had here (plain; see README): a block's x, y
 * and z.
 */
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** The position of a block. */
public class BlockPos {
    private int x;
    private int y;
    private int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The position of the block that holds the point (x, y, z). */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** The position of the block that holds {@code point}. */
    public static BlockPos containing(Vec3 point) {
        return containing(point.x, point.y, point.z);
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

    /** The position one block higher. */
    public BlockPos above() {
        return above(1);
    }

    /** The position {@code dy} blocks higher (lower when negative). */
    public BlockPos above(int dy) {
        return new BlockPos(x, y + dy, z);
    }

    /** The position one block lower. */
    public BlockPos below() {
        return above(-1);
    }

    /** The position at height {@code y} in this column. */
    public BlockPos atY(int y) {
        return new BlockPos(x, y, z);
    }

    /** {@code x, y, z}. */
    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    /** A position that can be moved in place, for walking over many blocks. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        /** Moves this position to (x, y, z) and answers it. */
        public MutableBlockPos set(int x, int y, int z) {
            ((BlockPos) this).x = x;
            ((BlockPos) this).y = y;
            ((BlockPos) this).z = z;
            return this;
        }

        /** Moves this position to height {@code y} and answers it. */
        public MutableBlockPos setY(int y) {
            ((BlockPos) this).y = y;
            return this;
        }
    }
}
