/*
 * Stand-in for Minecraft's RandomSource, which can't be had here (plain; see README). The
 * implementations are in net.minecraft.world.level.levelgen.
 */
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomSupport;

/** A source of random numbers. */
public interface RandomSource {
    /** A new source with an unpredictable seed. */
    static RandomSource create() {
        return new LegacyRandomSource(RandomSupport.generateUniqueSeed());
    }

    /** A number from 0 up to, not including, {@code bound}. */
    int nextInt(int bound);
}
