/*
 * Stand-in for Minecraft's BiomeSource, which can't be had here (plain; see README): what a biome
 * source answers; the vanilla search is inert.
 */
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;

import java.util.function.Predicate;
import java.util.stream.Stream;

/** Decides the biome of each 4-block cell of a world. */
public abstract class BiomeSource {
    /** The codec this source is saved with, as registered in {@code BuiltInRegistries.BIOME_SOURCE}. */
    protected abstract MapCodec<? extends BiomeSource> codec();

    /** Every biome this source can answer. */
    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /** The biome of the cell at quart coordinates {@code x, y, z}. */
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);

    /**
     * A position within {@code radius} blocks of {@code x, z} whose biome matches
     * {@code predicate}, with that biome, or null. The vanilla search is not rebuilt: null.
     */
    public Pair<BlockPos, Holder<Biome>> findBiomeHorizontal(int x, int y, int z, int radius,
            int increment, Predicate<Holder<Biome>> predicate, RandomSource random,
            boolean findClosest, Climate.Sampler sampler) {
        return null;
    }
}
