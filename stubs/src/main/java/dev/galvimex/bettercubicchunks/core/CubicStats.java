/*
 * Stand-in for the companion mod bettercubicchunks's CubicStats, which can't be had here (plain;
 * see README). Cubes are not sent here, so the counts stay 0.
 */
package dev.galvimex.bettercubicchunks.core;

/** Counters of the cube pipeline. */
public final class CubicStats {

    /** The counters as {@code name=value} pairs. */
    public static String summary() {
        return "sent=0";
    }
}
