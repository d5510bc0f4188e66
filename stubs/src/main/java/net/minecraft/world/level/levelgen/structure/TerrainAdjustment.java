/*
 * Stand-in for Minecraft's TerrainAdjustment, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.structure;

/** How a structure bends the terrain around it. */
public enum TerrainAdjustment {
    NONE
}
