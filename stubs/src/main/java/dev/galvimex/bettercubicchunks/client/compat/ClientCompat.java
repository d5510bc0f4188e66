/*
 * Stand-in for the companion mod bettercubicchunks's ClientCompat, which can't be had here
 * (plain; see README). No other client mod is present here.
 */
package dev.galvimex.bettercubicchunks.client.compat;

/** Which other client mods are loaded. */
public final class ClientCompat {

    /** Whether Sodium draws the world's sections. */
    public static final boolean SODIUM = false;
}
