/*
 * Stand-in for Minecraft's GameType, which can't be had here (plain; see README): the game modes.
 */
package net.minecraft.world.level;

public enum GameType {
    CREATIVE
}
