/*
 * Stand-in for the companion mod bettercubicchunks's ICubicColumn, which can't be had here
 * (plain; see README).
 */
package dev.galvimex.bettercubicchunks.chunk;

import org.jetbrains.annotations.Nullable;

/** What the companion mod adds to a chunk: the state of the column's cubes. */
public interface ICubicColumn {

    /** The column's cube state, or null when the level is not cubic. */
    @Nullable
    CubicColumnState bcc$state();
}
