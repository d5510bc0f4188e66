/*
 * Stand-in for Minecraft's WorldgenRandom, which can't be had here (plain: a seeded
 * java.util.Random that reseeds from world positions; see README).
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A random source that world generation reseeds from the world seed and a position. */
public class WorldgenRandom extends LegacyRandomSource {
    /** Starts from a seed drawn from {@code source}. */
    public WorldgenRandom(RandomSource source) {
        super(source.nextInt(Integer.MAX_VALUE));
    }

    /** Reseeds for decorating the chunk whose corner block is {@code minBlockX, minBlockZ}. */
    public void setDecorationSeed(long levelSeed, int minBlockX, int minBlockZ) {
        setSeed(mix(levelSeed, minBlockX, minBlockZ));
    }

    /** Reseeds for a large feature (a carver, say) starting in chunk {@code chunkX, chunkZ}. */
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(mix(seed, chunkX, chunkZ));
    }

    /** A seed that depends on {@code seed} and both coordinates. */
    private static long mix(long seed, int x, int z) {
        return seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
    }
}
