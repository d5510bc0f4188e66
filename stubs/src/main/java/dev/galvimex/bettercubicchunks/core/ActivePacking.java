/*
 * Stand-in for the companion mod bettercubicchunks's ActivePacking, which can't be had here
 * (plain; see README).
 */
package dev.galvimex.bettercubicchunks.core;

/** The block-coordinate packing in use: how far from the origin a block can lie. */
public record ActivePacking(int maxBlockXZ) {

    /** The packing in use: the game's own limit of 30 million blocks. */
    public static final ActivePacking PACKING = new ActivePacking(30_000_000);
}
