/*
 * Stand-in for Minecraft's Aquifer, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Decides what fills a carved or empty block: air, a fluid, or nothing (left solid). */
public interface Aquifer {
    /** The state for the block at {@code context}, or null to leave it as it is. */
    @Nullable
    BlockState computeSubstance(DensityFunction.FunctionContext context, double substance);

    /** Whether a fluid placed by this aquifer needs a fluid tick. */
    boolean shouldScheduleFluidUpdate();

    /** The fluid level at a position. */
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** A fluid and the height it fills up to. */
    record FluidStatus(int fluidLevel, BlockState fluidType) {
    }
}
