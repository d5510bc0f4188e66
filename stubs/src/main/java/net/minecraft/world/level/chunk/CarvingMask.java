/*
 * Stand-in for Minecraft's CarvingMask, which can't be had here (plain; see README). Carvers are inert, so
 * it records nothing.
 */
package net.minecraft.world.level.chunk;

public class CarvingMask {
}
