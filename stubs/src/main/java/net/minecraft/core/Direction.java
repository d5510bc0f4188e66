/*
 * Stand-in for Minecraft's Direction, which can't be had here (plain; see README): only its axes
 * are named here.
 */
package net.minecraft.core;

public final class Direction {
    /** The axes of the world (only the vertical one is named here). */
    public enum Axis {
        Y
    }
}
