/*
 * Stand-in for Minecraft's BlockState, which can't be had here (plain; see README). Holds its block; each
 * block has exactly one state.
 */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }
}
