/*
 * Answers Minecraft's biome queries for an Earth world. Each Earth biome is resolved once to a
 * registry holder indexed by ordinal. getNoiseBiome then reads the surface biome and terrain
 * height from the shared EarthWorld chunk covering the quart cell. Cells far enough below that
 * surface may instead get a cave biome, chosen from a 3D noise value and the depth.
 * findBiomeHorizontal searches by sampling coarse terrain columns across quart cells, and every
 * query uses the lazily built EarthWorld.
 */
package dev.galvimex.cubicearth.worldgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.EarthBiome;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;
import dev.galvimex.cubicearth.core.terrain.SimplexNoise;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

import org.jetbrains.annotations.Nullable;

/**
 * Answers Minecraft's quarter-resolution biome queries from the Earth terrain model rather than from
 * parameter tables.
 *
 * <p>Underground it adds the three cave biomes {@code dripstone_caves}, {@code lush_caves} and
 * {@code deep_dark}, chosen by a noise field at sufficient depth below the terrain surface.
 *
 * <p>It reads the shared {@link EarthWorld}, so chunk generation and biome queries see the same answer per
 * column.
 */
public final class EarthBiomeSource extends BiomeSource {

    /**
     * Only the settings are serialised; the biome getter comes from the registry ops while
     * decoding, so the constructor can resolve every holder.
     */
    public static final MapCodec<EarthBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        EarthSettingsCodec.CODEC.fieldOf("settings").forGetter(s -> s.settings),
        RegistryOps.retrieveGetter(Registries.BIOME)).apply(instance, EarthBiomeSource::new));

    /** Depth below the terrain surface, in blocks, from which cave biomes can appear. */
    private static final int CAVE_BIOME_DEPTH = 28;

    private final EarthSettings settings;
    /**
     * Indexed by EarthBiome.ordinal(), as holder() and the queries read it.
     */
    private final Holder<Biome>[] surface;
    private final Holder<Biome> dripstoneCaves;
    private final Holder<Biome> lushCaves;
    private final Holder<Biome> deepDark;

    /** Noise choosing which cave biome fills a pocket. */
    private final SimplexNoise caveNoise = new SimplexNoise(1554508560L);
    private volatile EarthWorld world;

    public EarthBiomeSource(EarthSettings settings, HolderGetter<Biome> biomes) {
        this.settings = settings;
        EarthBiome[] all = EarthBiome.values();
        @SuppressWarnings("unchecked")
        Holder<Biome>[] holders = new Holder[all.length];
        // getOrThrow fails construction if any Earth biome id has no registered biome, so every
        // ordinal slot is filled.
        for (EarthBiome biome : all) {
            holders[biome.ordinal()] = biomes.getOrThrow(
                ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(biome.id())));
        }
        this.surface = holders;
        this.dripstoneCaves = biomes.getOrThrow(Biomes.DRIPSTONE_CAVES);
        this.lushCaves = biomes.getOrThrow(Biomes.LUSH_CAVES);
        this.deepDark = biomes.getOrThrow(Biomes.DEEP_DARK);
    }

    public EarthSettings settings() {
        return settings;
    }

    /** Shared Earth world, built lazily on first use. */
    EarthWorld world() {
        // Reads the volatile field once, so the check and the return see the same instance.
        EarthWorld local = world;
        if (local == null) {
            local = EarthWorld.of(settings);
            world = local;
        }
        return local;
    }

    public Holder<Biome> holder(EarthBiome biome) {
        return surface[biome.ordinal()];
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // distinct drops holders that appear more than once.
        return Stream.concat(Arrays.stream(surface),
            Stream.of(dripstoneCaves, lushCaves, deepDark)).distinct();
    }

    /**
     * Searches rings of quart cells around (x, z) for a surface biome matching {@code predicate}. With
     * {@code findClosest} the first match is returned; otherwise one of all matches is picked at random.
     */
    @Nullable
    @Override
    public Pair<BlockPos, Holder<Biome>> findBiomeHorizontal(int x, int y, int z, int radius,
        int increment, Predicate<Holder<Biome>> predicate, RandomSource random, boolean findClosest,
        Climate.Sampler sampler) {
        EarthWorld local = world();
        EarthTerrain.Column column = new EarthTerrain.Column();
        // From here on, positions are in 4-block quart cells: radius 64 becomes 16 steps, and
        // increment is applied in cells too.
        int cellX = QuartPos.fromBlock(x);
        int cellZ = QuartPos.fromBlock(z);
        int steps = QuartPos.fromBlock(radius);

        // Reservoir sampling over all matches, unless the closest one is wanted.
        Pair<BlockPos, Holder<Biome>> selected = null;
        int alternatives = 0;
        edge:
        for (int ring = findClosest ? 0 : steps; ring <= steps; ring += increment) {
            for (int dz = -ring; dz <= ring; dz += increment) {
                boolean zEdge = Math.abs(dz) == ring;
                for (int dx = -ring; dx <= ring; dx += increment) {
                    if (findClosest && !zEdge && Math.abs(dx) != ring) {
                        continue;
                    }
                    int sampleX = QuartPos.toBlock(cellX + dx);
                    int sampleZ = QuartPos.toBlock(cellZ + dz);
                    local.terrain().coarseColumn(sampleX, sampleZ, column);
                    EarthBiome earthBiome = local.terrain().biome(sampleX, sampleZ, column, true);
                    Holder<Biome> biome = surface[earthBiome.ordinal()];
                    if (predicate.test(biome)) {
                        alternatives++;
                        // The k-th match replaces the choice with probability 1/k, so every match
                        // is equally likely. The first match is always taken, because selected is
                        // still null.
                        if (selected == null || random.nextInt(alternatives) == 0) {
                            selected = Pair.of(new BlockPos(sampleX, y, sampleZ), biome);
                            if (findClosest) {
                                break edge; // the first matching cell
                            }
                        }
                    }
                }
            }
        }
        return selected;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // Shifting by 2 and adding 2 gives the quart cell's centre block: quartX 5 gives block 22.
        int blockX = (quartX << 2) + 2;
        int blockZ = (quartZ << 2) + 2;

        // quartX >> 2 is the chunk holding the cell, four quart cells per 16-block chunk.
        EarthChunk chunk = world().chunkOrEstimate(quartX >> 2, quartZ >> 2);
        EarthBiome sampled = chunk.biome(quartX, quartZ);
        // Depth of this quart cell's centre below the terrain surface.
        int depth = chunk.terrainY(blockX, blockZ) - ((quartY << 2) + 2);
        // Terrain at 100 and quartY 10 put the centre at 42, a depth of 58, so the cave checks
        // run.
        if (depth >= CAVE_BIOME_DEPTH) {
            // Quart coordinates are divided by 52 across and 26 upward, so the noise changes twice
            // as fast vertically.
            double pocket = caveNoise.noise(quartX / 52.0, quartY / 26.0, quartZ / 52.0);
            // Deep dark is tested first. Lush caves need noise below -0.6 at shallower depth under
            // a non-ocean surface, so at depth 150 a noise of -0.61 keeps the surface biome.
            if (depth >= DEEP_DARK_DEPTH && pocket < -0.62) {
                return deepDark;
            }
            if (pocket > 0.6) {
                return dripstoneCaves;
            }
            if (pocket < -0.6 && depth < DEEP_DARK_DEPTH && !sampled.isOcean()) {
                return lushCaves;
            }
        }
        // Also the result for cells shallower than CAVE_BIOME_DEPTH and for noise matching no cave
        // rule.
        return surface[sampled.ordinal()];
    }

    /** Depth below the terrain surface, in blocks, from which the deep dark can appear. */
    private static final int DEEP_DARK_DEPTH = 150;
}
