/*
 * Stand-in for Minecraft's SectionPos, which can't be had here (plain; see README): the x, y and z
 * of a 16³ section of blocks.
 */
package net.minecraft.core;

/** The position of a section: block coordinates divided by 16. */
public final class SectionPos {
    private final int x;
    private final int y;
    private final int z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    /** The section that holds {@code pos}. */
    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()),
                blockToSectionCoord(pos.getZ()));
    }

    /** The section packed by {@link #asLong}. */
    public static SectionPos of(long packed) {
        return new SectionPos((int) (packed >> 42), (int) (packed << 44 >> 44), (int) (packed << 22 >> 42));
    }

    /** The section coordinate that holds block coordinate {@code block}. */
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    /** The three coordinates packed into one long: x in 22 bits, z in 22 bits, y in 20 bits. */
    public static long asLong(int x, int y, int z) {
        return (x & 0x3FFFFFL) << 42 | (z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public int minBlockX() {
        return x << 4;
    }

    public int minBlockY() {
        return y << 4;
    }

    public int minBlockZ() {
        return z << 4;
    }
}
