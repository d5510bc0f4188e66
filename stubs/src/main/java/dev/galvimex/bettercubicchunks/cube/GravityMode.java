/*
 * Stand-in for the companion mod bettercubicchunks's GravityMode, which can't be had here (plain;
 * see README).
 */
package dev.galvimex.bettercubicchunks.cube;

/** How gravity pulls on a cube world; the game side names no mode. */
public enum GravityMode {
}
