/*
 * Stand-in for Minecraft's SurfaceSystem, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Vanilla's surface builder (grass, sand and the like over the stone); inert here. */
public class SurfaceSystem {
    /** Applies {@code rule} to the chunk's surface: does nothing. */
    public void buildSurface(RandomState random, BiomeManager biomes, Registry<Biome> biomeRegistry,
            boolean useLegacyRandom, WorldGenerationContext context, ChunkAccess chunk,
            NoiseChunk noiseChunk, SurfaceRules.RuleSource rule) {
    }
}
