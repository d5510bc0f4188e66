/*
 * Stand-in for Minecraft's GenerationStep, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    /** The carving steps of chunk generation. */
    public enum Carving {
        AIR
    }
}
