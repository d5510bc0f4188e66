/*
 * Stand-in for Minecraft's BlockGetter, which can't be had here (plain; see README): what answers
 * the block state at a position.
 */
package net.minecraft.world.level;

public interface BlockGetter {
}
