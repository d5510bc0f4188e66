/*
 * Stand-in for Minecraft's NaturalSpawner, which can't be had here (plain; see README). Mob spawning is inert.
 */
package net.minecraft.world.level;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;

public final class NaturalSpawner {
    /** Spawns nothing. */
    public static void spawnMobsForChunkGeneration(WorldGenLevel level, Holder<Biome> biome, ChunkPos pos,
            RandomSource random) {
    }
}
