/*
 * Stand-in for the companion mod bettercubicchunks's CubePos, which can't be had here (plain;
 * see README).
 */
package dev.galvimex.bettercubicchunks.core;

/** A cube's position: a section's x, y and z. */
public final class CubePos {

    /** The cube's coordinates packed into one key: x and z in 22 bits each, y in 20. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFF) << 42 | ((long) z & 0x3FFFFF) << 20 | (long) y & 0xFFFFF;
    }
}
