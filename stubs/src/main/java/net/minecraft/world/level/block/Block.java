/*
 * Stand-in for Minecraft's Block, which can't be had here (plain; see README). Each block has one state, its
 * default, made once, so states compare by identity.
 */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /** Every block's state, in the order the blocks were made. */
    public static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();

    private final BlockState defaultState;

    public Block() {
        this.defaultState = new BlockState(this);
        BLOCK_STATE_REGISTRY.add(defaultState);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The block's shown name; blocks carry no ids here, so every block reads as "block". */
    public MutableComponent getName() {
        return Component.literal("block");
    }
}
