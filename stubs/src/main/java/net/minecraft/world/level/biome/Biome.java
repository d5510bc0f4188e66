/*
 * Stand-in for Minecraft's Biome, which can't be had here (plain; see README): holds a biome's
 * temperature.
 */
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome; only its temperature is kept. */
public class Biome {
    private final float temperature;

    public Biome(float temperature) {
        this.temperature = temperature;
    }

    /** Whether rain falls here rather than snow: a temperature of 0.15 or more. */
    public boolean warmEnoughToRain(BlockPos pos) {
        return getTemperature(pos) >= 0.15F;
    }

    public float getTemperature(BlockPos pos) {
        return getHeightAdjustedTemperature(pos);
    }

    /** The temperature at {@code pos}; it does not change with height here. */
    private float getHeightAdjustedTemperature(BlockPos pos) {
        return temperature;
    }
}
