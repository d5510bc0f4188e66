/*
 * Stand-in for Minecraft's DensityFunction, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

/** A density over block positions; only its position types are used here. */
public interface DensityFunction {
    /** The block a density is asked for. */
    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    /** One block position. */
    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
