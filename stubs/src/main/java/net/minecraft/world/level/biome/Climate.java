/*
 * Stand-in for Minecraft's Climate, which can't be had here (plain; see README): the climate
 * sampler handed to biome sources, which holds nothing here.
 */
package net.minecraft.world.level.biome;

public final class Climate {
    /** Samples vanilla's climate parameters; vanilla's climate is not rebuilt, so it is empty. */
    public static final class Sampler {
    }
}
