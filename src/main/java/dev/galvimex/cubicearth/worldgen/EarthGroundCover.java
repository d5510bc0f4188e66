/*
 * Picks the plant, if any, that stands on one ground column. at maps the biome to a Kind of
 * per-column chances, then spends one hash-derived number in [0, 1) on consecutive slices: flower,
 * then dead bush, then grass or fern. Flower species and grass density come from hashes of coarser
 * cells, so they stay alike across neighbouring columns. The result depends only on the biome and
 * the block position.
 */
package dev.galvimex.cubicearth.worldgen;

import dev.galvimex.cubicearth.core.climate.EarthBiome;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The vegetation of the ground: short grass, ferns, flowers and dead bushes, chosen per column
 * from the biome.
 *
 * <p>One draw per column decides between flower, dead bush, grass or fern, and nothing. Flower
 * species are shared across a 16x16 cell, and grass density varies over an 8x8 lattice.
 */
final class EarthGroundCover {

    private static final BlockState GRASS = Blocks.SHORT_GRASS.defaultBlockState();
    private static final BlockState FERN = Blocks.FERN.defaultBlockState();
    private static final BlockState DEAD_BUSH = Blocks.DEAD_BUSH.defaultBlockState();

    private static final BlockState[] PLAINS_FLOWERS = states(
            Blocks.DANDELION, Blocks.POPPY, Blocks.AZURE_BLUET, Blocks.OXEYE_DAISY, Blocks.CORNFLOWER);
    private static final BlockState[] FOREST_FLOWERS = states(
            Blocks.DANDELION, Blocks.POPPY, Blocks.LILY_OF_THE_VALLEY);
    private static final BlockState[] MEADOW_FLOWERS = states(
            Blocks.DANDELION, Blocks.POPPY, Blocks.ALLIUM, Blocks.AZURE_BLUET,
            Blocks.OXEYE_DAISY, Blocks.CORNFLOWER);
    private static final BlockState[] FLOWER_FOREST_FLOWERS = states(
            Blocks.DANDELION, Blocks.POPPY, Blocks.ALLIUM, Blocks.AZURE_BLUET,
            Blocks.RED_TULIP, Blocks.ORANGE_TULIP, Blocks.WHITE_TULIP, Blocks.PINK_TULIP,
            Blocks.OXEYE_DAISY, Blocks.CORNFLOWER, Blocks.LILY_OF_THE_VALLEY);
    private static final BlockState[] SWAMP_FLOWERS = states(Blocks.BLUE_ORCHID);
    private static final BlockState[] NO_FLOWERS = new BlockState[0];

    /**
     * One biome's ground cover, as per-column chances.
     *
     * @param grass chance of a grass or fern tuft per column, scaled by the patch lattice
     * @param fernShare portion of those tufts that are ferns, not grass
     * @param flowers chance of a flower per column
     * @param flowerKinds species to sample the flowers from
     * @param deadBushes chance of a dead bush per column
     */
    private record Kind(double grass, double fernShare, double flowers,
            BlockState[] flowerKinds, double deadBushes) {
    }

    /**
     * Each chance acts as an absolute per-column probability because at subtracts the earlier
     * slices from the roll. In MEADOW, for example, a column holds a flower 7% of the time and a
     * tuft with chance 0.38 times the patch factor, at most about 59%.
     */
    private static final Kind PLAINS = new Kind(0.26, 0, 0.012, PLAINS_FLOWERS, 0);
    private static final Kind MEADOW = new Kind(0.38, 0, 0.07, MEADOW_FLOWERS, 0);
    private static final Kind FOREST = new Kind(0.08, 0, 0.006, FOREST_FLOWERS, 0);
    private static final Kind FLOWER_FOREST = new Kind(0.10, 0, 0.11, FLOWER_FOREST_FLOWERS, 0);
    private static final Kind TAIGA = new Kind(0.12, 0.70, 0.002, FOREST_FLOWERS, 0);
    private static final Kind SAVANNA = new Kind(0.34, 0, 0.004, PLAINS_FLOWERS, 0);
    private static final Kind JUNGLE = new Kind(0.30, 0.35, 0.004, FOREST_FLOWERS, 0);
    private static final Kind SWAMP = new Kind(0.12, 0.20, 0.010, SWAMP_FLOWERS, 0.004);
    private static final Kind HILLS = new Kind(0.07, 0, 0.003, PLAINS_FLOWERS, 0);
    private static final Kind DESERT = new Kind(0, 0, 0, NO_FLOWERS, 0.004);
    private static final Kind BADLANDS = new Kind(0, 0, 0, NO_FLOWERS, 0.008);

    /** The ground cover of a biome, or {@code null} for biomes that bear none. */
    @Nullable
    private static Kind of(EarthBiome biome) {
        // Biomes not listed fall to null and get no ground cover.
        return switch (biome) {
            case PLAINS, SUNFLOWER_PLAINS -> PLAINS;
            case MEADOW, CHERRY_GROVE -> MEADOW;
            case FOREST, BIRCH_FOREST, OLD_GROWTH_BIRCH_FOREST, DARK_FOREST, WINDSWEPT_FOREST -> FOREST;
            case FLOWER_FOREST -> FLOWER_FOREST;
            case TAIGA, OLD_GROWTH_SPRUCE_TAIGA, OLD_GROWTH_PINE_TAIGA -> TAIGA;
            case SAVANNA, SAVANNA_PLATEAU, WINDSWEPT_SAVANNA -> SAVANNA;
            case JUNGLE, SPARSE_JUNGLE, BAMBOO_JUNGLE -> JUNGLE;
            case SWAMP, MANGROVE_SWAMP -> SWAMP;
            case WINDSWEPT_HILLS -> HILLS;
            case DESERT -> DESERT;
            case BADLANDS, WOODED_BADLANDS, ERODED_BADLANDS -> BADLANDS;
            default -> null;
        };
    }

    /**
     * The ground-cover state for a column, or {@code null} when the biome bears none or the column
     * is bare.
     */
    @Nullable
    static BlockState at(EarthBiome biome, int blockX, int blockZ) {
        Kind kind = of(biome);
        if (kind == null) {
            return null;
        }
        long hash = hash(blockX, blockZ);
        // The top 53 bits of the hash, scaled by 2^-53, give an evenly spread double in [0, 1).
        double roll = (hash >>> 11) * 0x1.0p-53;
        if (roll < kind.flowers()) {
            // One flower species per 16x16 cell.
            long variety = hash(blockX >> 4, blockZ >> 4) >>> 17;
            // The unsigned shift keeps the value non-negative, so the remainder is a valid index.
            // Kinds with an empty species list have a flower chance of 0, so they never reach this
            // line.
            return kind.flowerKinds()[(int) (variety % kind.flowerKinds().length)];
        }
        // Subtracting the used slice lets the next test compare against its own chance directly;
        // in PLAINS, for example, a roll of 0.1 becomes 0.088 here.
        roll -= kind.flowers();
        if (roll < kind.deadBushes()) {
            return DEAD_BUSH;
        }
        roll -= kind.deadBushes();
        // An 8-column patch lattice scales the grass chance between 0.45 and 1.55 times.
        double patch = 0.45 + 1.10 * ((hash(blockX >> 3, blockZ >> 3) >>> 11) * 0x1.0p-53);
        // With a patch factor of 0.45 to 1.55, the PLAINS tuft chance runs from 0.117 to 0.403, so
        // the 0.088 above becomes a tuft in any patch.
        if (roll < kind.grass() * patch) {
            // Bits 3 to 10 choose between fern and grass and do not overlap the bits the roll
            // used, so the choice is independent of it. TAIGA's 0.70 admits values 0 to 179, which
            // is 180 of 256.
            return (hash >>> 3 & 0xFF) < kind.fernShare() * 256.0 ? FERN : GRASS;
        }
        return null;
    }

    private static BlockState[] states(Block... blocks) {
        BlockState[] out = new BlockState[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            out[i] = blocks[i].defaultBlockState();
        }
        return out;
    }

    /** 64-bit hash of a column position. */
    private static long hash(int blockX, int blockZ) {
        // Wrapping 64-bit multiplications and shift-xor rounds mix the two coordinates. at applies
        // the hash to single columns and to 8- and 16-block cell coordinates.
        long h = (long) blockX * 0x9E3779B97F4A7C15L
                ^ (long) blockZ * 0xC2B2AE3D27D4EB4FL
                ^ 0x2545F4914F6CDD1DL;
        h ^= h >>> 32;
        h *= -2960836687051489901L;
        h ^= h >>> 32;
        h *= -2960836687051489901L;
        return h ^ h >>> 32;
    }
}
