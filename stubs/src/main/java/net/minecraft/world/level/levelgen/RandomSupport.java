/*
 * Stand-in for Minecraft's RandomSupport, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomSupport {
    /** A fresh, unpredictable seed. */
    public static long generateUniqueSeed() {
        return ThreadLocalRandom.current().nextLong();
    }
}
