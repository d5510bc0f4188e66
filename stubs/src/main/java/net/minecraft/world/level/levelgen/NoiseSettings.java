/*
 * Stand-in for Minecraft's NoiseSettings, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

/**
 * The vertical range of a noise generator ({@code minY}, {@code height} blocks) and its horizontal
 * cell size in 4-block units.
 */
public record NoiseSettings(int minY, int height, int noiseSizeHorizontal) {
    /** The width of a noise cell in blocks. */
    public int getCellWidth() {
        return noiseSizeHorizontal * 4;
    }
}
