/*
 * Stand-in for Minecraft's Direction, which can't be had here (plain; see README): only its axes
 * are named here.
 */
package net.minecraft.core;

public final class Direction {
    private Direction() {
    }

    /** The three axes of the world. */
    public enum Axis {
        X, Y, Z
    }
}
