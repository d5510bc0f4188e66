/*
 * Stand-in for Minecraft's BlockGetter, which can't be had here (plain; see README): what holds a
 * level's blocks, named here only as a type.
 */
package net.minecraft.world.level;

public interface BlockGetter {
}
