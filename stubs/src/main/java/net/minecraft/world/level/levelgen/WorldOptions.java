/*
 * Stand-in for Minecraft's WorldOptions, which can't be had here (plain; see README): the seed and
 * generation switches a world is created with.
 */
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
