/*
 * Stand-in for Minecraft's FluidState, which can't be had here (plain; see README): how much fluid
 * a block holds.
 */
package net.minecraft.world.level.material;

public final class FluidState {
    private final int amount;
    private final boolean source;

    /** {@code amount} eighths of a block of fluid (0 for none); {@code source} for fluid that feeds flows. */
    public FluidState(int amount, boolean source) {
        this.amount = amount;
        this.source = source;
    }

    public boolean isEmpty() {
        return amount == 0;
    }

    public boolean isSource() {
        return source;
    }

    public int getAmount() {
        return amount;
    }
}
