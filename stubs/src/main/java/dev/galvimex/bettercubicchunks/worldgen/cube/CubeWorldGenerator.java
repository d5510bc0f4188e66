/*
 * Stand-in for the companion mod bettercubicchunks's CubeWorldGenerator, which can't be had here
 * (plain; see README). It builds the world's CubeTerrain once the seed is known and fills chunks
 * plainly from the terrain's cells.
 */
package dev.galvimex.bettercubicchunks.worldgen.cube;

import dev.galvimex.bettercubicchunks.api.GenerationDeferredException;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.jetbrains.annotations.Nullable;

/**
 * A generator for a cube world centred on the origin, whose terrain a subclass gives through
 * {@link #createTerrain}. Chunks are vertical, so the stand-in fills the columns of the
 * {@link CubeFrame#UP} face, whose frame is the world's own: the column at x, z is the face's
 * column u = x, v = z, and its ground lies at y = {@link CubeWorldSettings#solidHalf()}.
 */
public abstract class CubeWorldGenerator extends ChunkGenerator {

    private final CubeWorldSettings settings;
    private final HolderGetter<Biome> biomes;
    /** Built by {@link #terrain} once the level's seed is known. */
    @Nullable
    private volatile CubeTerrain terrain;
    private long terrainSeed;

    /** @param defaultBiome the biome where the world's terrain names none */
    protected CubeWorldGenerator(CubeWorldSettings settings, HolderGetter<Biome> biomes, BiomeSource biomeSource,
            Holder<Biome> defaultBiome) {
        super(biomeSource);
        this.settings = settings;
        this.biomes = biomes;
    }

    public CubeWorldSettings settings() {
        return settings;
    }

    protected HolderGetter<Biome> biomeRegistry() {
        return biomes;
    }

    /** The same generator over other settings. */
    public abstract CubeWorldGenerator withSettings(CubeWorldSettings newSettings);

    /** The world's terrain for the level's seed; called once the seed is known. */
    protected abstract CubeTerrain createTerrain(CubeWorldSettings settings, long seed);

    /**
     * The terrain for the level's {@code seed}, built through {@link #createTerrain} the first
     * time (and again if the seed differs). The host calls it once the level's seed is known.
     */
    public synchronized CubeTerrain terrain(long seed) {
        if (terrain == null || terrainSeed != seed) {
            terrainSeed = seed;
            terrain = createTerrain(settings, seed);
        }
        return terrain;
    }

    /** The terrain once the seed is known, null before. */
    @Nullable
    protected CubeTerrain terrainIfKnown() {
        return terrain;
    }

    /**
     * Writes each column of the chunk from its cell: the top block under the cell's height, the
     * filler below it down to the chunk's bottom, and water up to the water level. A column that
     * can't be described yet defers the chunk.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
            StructureManager structureManager, ChunkAccess chunk) {
        CubeTerrain known = terrainIfKnown();
        if (known == null) {
            throw new IllegalStateException("The cube world's seed is not known yet");
        }
        BlockState water = Blocks.WATER.defaultBlockState();
        ChunkPos pos = chunk.getPos();
        int bottom = chunk.getMinBuildHeight();
        int top = chunk.getMaxBuildHeight() - 1;
        CubeTerrain.Cell cell = new CubeTerrain.Cell();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                if (!known.cell(CubeFrame.UP, pos.getMinBlockX() + x, pos.getMinBlockZ() + z, 1, cell)) {
                    throw new GenerationDeferredException("no terrain yet for chunk " + pos.x + ", " + pos.z);
                }
                int ground = settings.solidHalf() + cell.height;
                int surface = cell.water == Integer.MIN_VALUE ? ground : settings.solidHalf() + cell.water;
                for (int y = bottom; y <= top && y < Math.max(ground, surface); y++) {
                    BlockState state = y < ground - 1 ? cell.filler : y < ground ? cell.top : water;
                    chunk.getSection(chunk.getSectionIndexFromSectionY(y >> 4)).setBlockState(x, y & 15, z, state,
                            false);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }
}
