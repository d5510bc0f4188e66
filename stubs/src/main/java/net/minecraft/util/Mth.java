/*
 * Stand-in for Minecraft's Mth, which can't be had here (plain; see README).
 */
package net.minecraft.util;

public final class Mth {
    /** The largest int not above {@code value}. */
    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
