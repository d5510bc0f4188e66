/*
 * Stand-in for Minecraft's Structure, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Either;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of structure (igloo, monument...). Vanilla's structures are not rebuilt. */
public abstract class Structure {
    /** How this structure bends the terrain: not at all. */
    public TerrainAdjustment terrainAdaptation() {
        return TerrainAdjustment.NONE;
    }

    /** Where this structure starts in the context's chunk, if it can go there: nowhere, as vanilla's are not rebuilt. */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return Optional.empty();
    }

    /** What a structure is placed with, for the chunk {@code chunkPos}. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
            BiomeSource biomeSource, RandomState randomState,
            StructureTemplateManager structureTemplateManager, WorldgenRandom random, long seed,
            ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
    }

    /**
     * Where a structure starts, and its pieces: either a consumer that adds them to a builder, or
     * a builder that holds them.
     */
    public record GenerationStub(BlockPos position,
            Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator) {
    }
}
