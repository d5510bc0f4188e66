/*
 * Maps Earth biomes to tree kinds and decides from a deterministic hash how tall the canopy over
 * any block is. Below lod 2, each 5-block cell may hold one trunk, and a block checks its own cell
 * and the eight around it for a trunk within reach. From lod 2 up, one hash decides a whole 2^lod
 * square. The same coordinates always give the same answer, so columns can be asked about in any
 * order and still agree.
 */
package dev.galvimex.cubicearth.worldgen;

import dev.galvimex.cubicearth.core.climate.EarthBiome;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Which trees grow in which Earth biome, and where they stand.
 *
 * <p>Placement is a grid, not a noise threshold. Cells are {@code CELL} blocks apart and each cell holds at
 * most one tree, offset from the cell corner by a deterministic hash of the cell. The biome's density
 * controls WHICH cells plant at all. Each tree belongs to exactly one cell, so a block only needs to look at
 * its own cell and the neighbouring ones.
 */
final class EarthCanopy {

    /**
     * A crown reaches at most 2 blocks from its trunk, and cells are 5 wide. A trunk two cells
     * away is therefore at least 6 blocks off on that axis, which is why only the 3 by 3
     * neighbourhood is scanned.
     */
    private static final int CELL = 5;

    /** Share of a canopy's density kept when one hash decides a whole coarse cell. */
    private static final double CROWN_COVER = 0.8;

    /**
     * density is the chance a cell plants a tree; minHeight and maxHeight form an inclusive height
     * range.
     */
    record Kind(double density, int minHeight, int maxHeight, BlockState leaves) { }

    private static final Kind OAK = new Kind(0.80, 5, 7, Blocks.OAK_LEAVES.defaultBlockState());
    private static final Kind OAK_SPARSE = new Kind(0.12, 5, 7, Blocks.OAK_LEAVES.defaultBlockState());
    private static final Kind BIRCH = new Kind(0.80, 6, 8, Blocks.BIRCH_LEAVES.defaultBlockState());
    private static final Kind TALL_BIRCH = new Kind(0.80, 8, 12, Blocks.BIRCH_LEAVES.defaultBlockState());
    private static final Kind DARK_OAK = new Kind(1.00, 6, 8, Blocks.DARK_OAK_LEAVES.defaultBlockState());
    private static final Kind CHERRY = new Kind(0.45, 6, 8, Blocks.CHERRY_LEAVES.defaultBlockState());
    private static final Kind SPRUCE = new Kind(0.70, 7, 10, Blocks.SPRUCE_LEAVES.defaultBlockState());
    private static final Kind SPRUCE_SPARSE = new Kind(0.30, 7, 10, Blocks.SPRUCE_LEAVES.defaultBlockState());
    private static final Kind TALL_SPRUCE = new Kind(0.75, 10, 18, Blocks.SPRUCE_LEAVES.defaultBlockState());
    private static final Kind JUNGLE = new Kind(1.00, 8, 16, Blocks.JUNGLE_LEAVES.defaultBlockState());
    private static final Kind JUNGLE_SPARSE = new Kind(0.35, 6, 10, Blocks.JUNGLE_LEAVES.defaultBlockState());
    private static final Kind ACACIA = new Kind(0.12, 5, 7, Blocks.ACACIA_LEAVES.defaultBlockState());
    private static final Kind MANGROVE = new Kind(0.85, 5, 8, Blocks.MANGROVE_LEAVES.defaultBlockState());
    private static final Kind SWAMP = new Kind(0.40, 5, 7, Blocks.OAK_LEAVES.defaultBlockState());

    private EarthCanopy() { }

    /** The canopy a biome grows, or null for open ground. */
    @Nullable
    static Kind of(EarthBiome biome) {
        return switch (biome) {
            case FOREST, FLOWER_FOREST, WINDSWEPT_FOREST -> OAK;
            case WOODED_BADLANDS, WINDSWEPT_HILLS -> OAK_SPARSE;
            case BIRCH_FOREST -> BIRCH;
            case OLD_GROWTH_BIRCH_FOREST -> TALL_BIRCH;
            case DARK_FOREST -> DARK_OAK;
            case CHERRY_GROVE -> CHERRY;
            case TAIGA, SNOWY_TAIGA -> SPRUCE;
            case GROVE -> SPRUCE_SPARSE;
            case OLD_GROWTH_SPRUCE_TAIGA, OLD_GROWTH_PINE_TAIGA -> TALL_SPRUCE;
            case JUNGLE, BAMBOO_JUNGLE -> JUNGLE;
            case SPARSE_JUNGLE -> JUNGLE_SPARSE;
            case SAVANNA, SAVANNA_PLATEAU, WINDSWEPT_SAVANNA -> ACACIA;
            case MANGROVE_SWAMP -> MANGROVE;
            case SWAMP -> SWAMP;
            // Every other biome is open ground, and callers skip trees on null.
            default -> null;
        };
    }

    /**
     * Height of the tree whose canopy covers the block at (x, z); 0 if nothing grows there. Below
     * {@code lod} 2 a block is covered by a tree whose trunk sits in (x, z)'s cell or a neighbour. From
     * {@code lod} 2 up, one hash per {@code 1 << lod} block square decides whether a tree stands there.
     */
    static int height(Kind kind, int x, int z, int lod) {
        if (lod >= 2) {
            // Salting with lod gives each level of detail its own hashes; x >> lod floors for
            // negatives too.
            long h = hash(x >> lod, z >> lod, lod);
            if (unit(h) >= kind.density() * CROWN_COVER) {
                return 0;
            }
            // h >>> 40 is non-negative, so the modulo picks within the range: OAK's 5 to 7 gives 5
            // plus 0, 1 or 2.
            return kind.minHeight() + (int) ((h >>> 40) % (kind.maxHeight() - kind.minHeight() + 1));
        }
        // floorDiv puts x = -1 in cell -1 rather than cell 0.
        int cx = Math.floorDiv(x, CELL);
        int cz = Math.floorDiv(z, CELL);
        int best = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                long h = hash(cx + dx, cz + dz, 0);
                // The hash decides whether a tree stands in this cell.
                if (unit(h) >= kind.density()) {
                    continue;
                }
                // Bits 32 to 39 and 24 to 31 place the trunk 0 to 4 blocks into its cell on each
                // axis.
                int px = (cx + dx) * CELL + (int) ((h >>> 32) & 0xff) % CELL;
                int pz = (cz + dz) * CELL + (int) ((h >>> 24) & 0xff) % CELL;
                int distance = (x - px) * (x - px) + (z - pz) * (z - pz);
                // A squared distance up to 5 covers offsets like (2, 1) but not (2, 2). At squared
                // distance 4 or 5 the crown is one lower, and where crowns overlap the tallest
                // wins.
                if (distance <= 5) {
                    int crown = kind.minHeight() + (int) ((h >>> 40) % (kind.maxHeight() - kind.minHeight() + 1));
                    best = Math.max(best, distance > 2 ? crown - 1 : crown);
                }
            }
        }
        return best;
    }

    private static double unit(long h) {
        // Keeps the top 53 bits and scales by 2^-53, giving a double in [0, 1) to compare against
        // density.
        return (h >>> 11) * 0x1.0p-53;
    }

    private static long hash(int x, int z, int salt) {
        // Mixes the three inputs with multiplications and xor-shifts; it depends only on its
        // arguments, so placement repeats across calls and threads.
        long h = (long) x * -7046029254386353131L ^ (long) z * -4417276706812531889L
            ^ (long) salt * 1609587929392839161L;
        h ^= h >>> 32;
        h *= -2960836687051489901L;
        h ^= h >>> 32;
        h *= -2960836687051489901L;
        return h ^ (h >>> 32);
    }
}
