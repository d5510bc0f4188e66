/*
 * Stand-in for the companion mod bettercubicchunks's CubeStatus, which can't be had here (plain;
 * see README).
 */
package dev.galvimex.bettercubicchunks.core;

/** How far a cube has come. */
public enum CubeStatus {
    /** No data yet. */
    EMPTY,
    /** Fully generated. */
    FULL
}
