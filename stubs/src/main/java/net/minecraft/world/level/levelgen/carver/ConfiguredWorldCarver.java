/*
 * Stand-in for Minecraft's ConfiguredWorldCarver, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;

/** A carver with its settings. Vanilla's carving is not rebuilt: it never starts or carves. */
public record ConfiguredWorldCarver<C extends CarverConfiguration>(WorldCarver<C> worldCarver, C config) {
    /** Whether the carver starts in the chunk {@code random} was seeded for: never. */
    public boolean isStartChunk(RandomSource random) {
        return false;
    }

    /** Carves into {@code chunk} from the start chunk {@code start}: nothing. */
    public void carve(CarvingContext context, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomes,
            RandomSource random, Aquifer aquifer, ChunkPos start, CarvingMask mask) {
    }
}
