/*
 * Stand-in for Minecraft's LegacyRandomSource, which can't be had here (plain: a seeded
 * java.util.Random; see README).
 */
package net.minecraft.world.level.levelgen;

import java.util.Random;

import net.minecraft.util.RandomSource;

/** A random source with a seed, drawing from {@link Random}. */
public class LegacyRandomSource extends Random implements RandomSource {
    public LegacyRandomSource(long seed) {
        super(seed);
    }
}
