/*
 * Stand-in for Minecraft's WorldCarver, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.carver;

/** A kind of carver (caves, canyons); vanilla's carving is not rebuilt. */
public class WorldCarver<C extends CarverConfiguration> {
}
