/*
 * Stand-in for Minecraft's BiomeManager, which can't be had here (plain; see README): reads the
 * biome of a block from a source of cell biomes.
 */
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

/** Answers the biome at a block from the biome of the 4-block cell that holds it. */
public class BiomeManager {
    private final NoiseBiomeSource source;

    public BiomeManager(NoiseBiomeSource source) {
        this.source = source;
    }

    /** A manager reading cell biomes from {@code source} instead. */
    public BiomeManager withDifferentSource(NoiseBiomeSource source) {
        return new BiomeManager(source);
    }

    /** The biome of the cell holding {@code pos} (no blending between cells here). */
    public Holder<Biome> getBiome(BlockPos pos) {
        return source.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()));
    }

    /** The biome of each 4-block cell, by quart coordinates. */
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
