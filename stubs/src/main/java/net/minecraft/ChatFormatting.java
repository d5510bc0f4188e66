/*
 * Stand-in for Minecraft's ChatFormatting, which can't be had here (plain; see README).
 */
package net.minecraft;

/** Chat colours (inert: the stand-in chat text keeps no style). */
public enum ChatFormatting {
    AQUA, DARK_GRAY, GRAY, GREEN, RED
}
