/*
 * Stand-in for Minecraft's WorldGenRegion, which can't be had here (plain; see README). The generation view
 * around a centre chunk: holds that chunk, the seed, the registries and the biome manager.
 */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;

public class WorldGenRegion implements WorldGenLevel {
    private final ChunkAccess center;
    private final long seed;
    private final RegistryAccess registries;
    private final BiomeManager biomes;

    public WorldGenRegion(ChunkAccess center, long seed, RegistryAccess registries, BiomeManager biomes) {
        this.center = center;
        this.seed = seed;
        this.registries = registries;
        this.biomes = biomes;
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biomes.getBiome(pos);
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registries;
    }

    @Override
    public BiomeManager getBiomeManager() {
        return biomes;
    }

    /** The centre chunk's height range. */
    @Override
    public int getHeight() {
        return center.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return center.getMinBuildHeight();
    }
}
