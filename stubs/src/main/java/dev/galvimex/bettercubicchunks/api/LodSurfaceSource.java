/*
 * Stand-in for the companion mod bettercubicchunks's LodSurfaceSource, which can't be had here
 * (plain; see README).
 */
package dev.galvimex.bettercubicchunks.api;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Describes the surface of distant columns for the distant-view (LOD) renderer. */
public interface LodSurfaceSource {

    /**
     * Whether the column being asked about is one the player looks at. Rendering is inert here,
     * so never.
     */
    static boolean lookedAt() {
        return false;
    }

    /**
     * Fills {@code out} for the column at {@code blockX, blockZ}, {@code detail} being the
     * power of two of the column's width in blocks; false when it can't be described yet.
     */
    boolean lodColumn(int blockX, int blockZ, int detail, Column out);

    /** Gets ready to describe the columns of the given area at the given detail. */
    void lodPrefetch(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, int detail);

    /** The mapped area as {minX, minZ, maxX, maxZ} in blocks, or null when unbounded. */
    int[] lodExtent();

    /** The radius in blocks of the globe the surface curves over; 0 for a flat surface. */
    default double lodGlobeRadius() {
        return 0.0;
    }

    /** The planet's shape when the surface lies on a cube, or null. */
    default @Nullable PlanetShape lodPlanetShape() {
        return null;
    }

    /** The lowest and highest heights of the surface, or null when unknown. */
    default int[] lodHeightRange() {
        return null;
    }

    /** One distant column; heights are one above the top block. */
    final class Column {
        public int ground;
        /** Equal to {@link #ground} when the column is dry. */
        public int water;
        /** Whether the column lies off the mapped area. */
        public boolean outside;
        public Holder<Biome> biome;
        /** The top block, or null for the biome's default. */
        public BlockState top;
        public boolean frozen;
        /** Height of the tree covering the column, 0 for none. */
        public int canopy;
        public BlockState canopyBlock;
        /** Ground cover on top of the top block, or null. */
        public BlockState cover;
    }

    /**
     * The planet a cube surface is drawn on: the degrees of globe a face covers, how round and
     * how turned it is, and the offsets of its centre.
     */
    record PlanetShape(double faceDegrees, double rounding, double turn, double offsetX, double offsetZ) {
    }
}
