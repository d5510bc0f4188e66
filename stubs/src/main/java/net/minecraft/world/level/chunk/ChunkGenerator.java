/*
 * Stand-in for Minecraft's ChunkGenerator, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Generates the chunks of a level from its biome source. The steps here are vanilla's defaults,
 * which are not rebuilt: they do nothing and answer empty results; generators override them.
 */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The codec this generator is saved with, as registered in {@code BuiltInRegistries.CHUNK_GENERATOR}. */
    protected abstract MapCodec<? extends ChunkGenerator> codec();

    /** The carvers and features of {@code biome}: none. */
    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return BiomeGenerationSettings.EMPTY;
    }

    /** Writes the chunk's terrain: nothing. */
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
            StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random,
            ChunkAccess chunk) {
    }

    public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    /** Places the chunk's features (trees, ores...): nothing. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
    }

    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    public int getMinY() {
        return 0;
    }

    /** The number of block layers this generator fills, from {@link #getMinY}. */
    public int getGenDepth() {
        return 0;
    }

    public int getSeaLevel() {
        return 0;
    }

    /** The height just above the top block of the column for heightmap {@code type}. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return 0;
    }

    /** The blocks of the column the generator would write: none. */
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        return new NoiseColumn(0, new BlockState[0]);
    }

    public int getSpawnHeight(LevelHeightAccessor level) {
        return 0;
    }

    /** Adds the generator's lines to the debug screen: none. */
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
    }
}
