/*
 * Stand-in for the companion mod bettercubicchunks's CubicColumnState, which can't be had here
 * (plain; see README).
 */
package dev.galvimex.bettercubicchunks.chunk;

import dev.galvimex.bettercubicchunks.core.CubeStatus;

/**
 * The cubes of one column, by index from the bottom: each section of the column is one cube,
 * with a status. Light is inert here, so the column has no occlusion height.
 */
public final class CubicColumnState {

    private final int minSectionY;
    private final CubeStatus[] statuses;

    /** @param statuses each cube's status, from the one at {@code minSectionY} up */
    public CubicColumnState(int minSectionY, CubeStatus[] statuses) {
        this.minSectionY = minSectionY;
        this.statuses = statuses;
    }

    public int sectionCount() {
        return statuses.length;
    }

    /** The index of the cube at section y {@code sectionY}; outside 0 to the count when off the column. */
    public int indexOfSectionY(int sectionY) {
        return sectionY - minSectionY;
    }

    public int sectionYOfIndex(int index) {
        return index + minSectionY;
    }

    /** The status of the cube at {@code index}; {@link CubeStatus#EMPTY} off the column. */
    public CubeStatus status(int index) {
        return index >= 0 && index < statuses.length ? statuses[index] : CubeStatus.EMPTY;
    }

    /** Whether the cube at {@code index} holds data. */
    public boolean hasData(int index) {
        return status(index) != CubeStatus.EMPTY;
    }

    /** The height below which sky light is blocked at local {@code x, z}; {@link Integer#MIN_VALUE} for none. */
    public int occlusionHeight(int x, int z) {
        return Integer.MIN_VALUE;
    }
}
