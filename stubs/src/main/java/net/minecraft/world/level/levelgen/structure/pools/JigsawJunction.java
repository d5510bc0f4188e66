/*
 * Stand-in for Minecraft's JigsawJunction, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.structure.pools;

/** Where two jigsaw pieces join; only passed along here. */
public class JigsawJunction {
}
