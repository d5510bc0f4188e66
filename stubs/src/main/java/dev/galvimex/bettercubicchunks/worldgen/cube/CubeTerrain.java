/*
 * Stand-in for the companion mod bettercubicchunks's CubeTerrain, which can't be had here (plain;
 * see README).
 */
package dev.galvimex.bettercubicchunks.worldgen.cube;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The terrain of a cube world's faces, column by column. Heights are in blocks above a face's
 * ground, which lies {@link #solidHalf} from the cube's centre.
 */
public abstract class CubeTerrain {

    /** Half the width of the solid cube; face coordinates run from minus to plus this. */
    protected final int solidHalf;
    private final int maxHeight;
    private final int minHeight;

    /**
     * @param seed the level's seed
     * @param maxHeight the highest the ground may reach
     * @param minHeight the lowest the ground may reach
     */
    protected CubeTerrain(CubeWorldSettings cube, long seed, int maxHeight, int minHeight) {
        this.solidHalf = cube.solidHalf();
        this.maxHeight = maxHeight;
        this.minHeight = minHeight;
    }

    public int maxHeight() {
        return maxHeight;
    }

    public int minHeight() {
        return minHeight;
    }

    /**
     * Describes the column at {@code u, v} of {@code face}, {@code columnBlocks} wide, into
     * {@code out}; false when it can't be described yet.
     */
    public boolean cell(CubeFrame face, int u, int v, int columnBlocks, Cell out) {
        return describe(face, u, v, columnBlocks, out);
    }

    /** What {@link #cell} answers, written by the world's own terrain. */
    protected abstract boolean describe(CubeFrame face, int u, int v, int columnBlocks, Cell out);

    /** One column of a face. */
    public static final class Cell {
        /** One above the top block. */
        public int height;
        /** One above the top water block, or {@link Integer#MIN_VALUE} for a dry column. */
        public int water;
        public boolean frozen;
        public BlockState top;
        /** The block under the top block. */
        public BlockState filler;
        public Holder<Biome> biome;
        /** The share of the ground that trees cover, 0 to 1. */
        public double forest;
        /** The trees that grow here, or null. */
        public Tree tree;

        public Cell() {
            reset();
        }

        /** Back to an empty dry column. */
        public void reset() {
            height = 0;
            water = Integer.MIN_VALUE;
            frozen = false;
            top = null;
            filler = null;
            biome = null;
            forest = 0;
            tree = null;
        }
    }

    /** A kind of tree: its blocks and its range of heights. */
    public record Tree(BlockState log, BlockState leaves, int minHeight, int maxHeight) {
    }
}
