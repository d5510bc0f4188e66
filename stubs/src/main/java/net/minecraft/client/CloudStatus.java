/*
 * Stand-in for Minecraft's CloudStatus, which can't be had here (plain; see README): how clouds are drawn.
 */
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    FANCY
}
