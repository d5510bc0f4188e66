/*
 * Stand-in for the companion mod bettercubicchunks's CubicServerLevel, which can't be had here
 * (plain; see README). Cube loading is not stood in for, so it does nothing.
 */
package dev.galvimex.bettercubicchunks.server;

/** A server level's cube data. */
public class CubicServerLevel {

    /**
     * Keeps the cubes within {@code radius} of the given cube loaded for {@code ticks} ticks, as
     * a player there would; a no-op here.
     */
    public void addTemporaryViewer(int cubeX, int cubeY, int cubeZ, int radius, int ticks) {
    }
}
