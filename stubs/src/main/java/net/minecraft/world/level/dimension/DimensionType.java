/*
 * Stand-in for Minecraft's DimensionType, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.dimension;

public class DimensionType {
}
