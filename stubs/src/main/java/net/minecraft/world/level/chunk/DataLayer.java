/*
 * Stand-in for Minecraft's DataLayer, which can't be had here (plain; see README): the light levels
 * of a 16³ section, here one level for the whole section.
 */
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final int value;

    /** A layer at light level {@code value} (0 to 15) everywhere. */
    public DataLayer(int value) {
        this.value = value;
    }

    /** The level at section-local (x, y, z). */
    public int get(int x, int y, int z) {
        return value;
    }

    public boolean isDefinitelyFilledWith(int value) {
        return this.value == value;
    }
}
