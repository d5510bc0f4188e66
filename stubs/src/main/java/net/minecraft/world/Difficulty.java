/*
 * Stand-in for Minecraft's Difficulty, which can't be had here (plain; see README): the difficulty
 * levels.
 */
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL
}
