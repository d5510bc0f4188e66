/*
 * Stand-in for Minecraft's NoiseRouter, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

/** Vanilla's density functions of a noise generator; not rebuilt, so it holds none. */
public final class NoiseRouter {
}
