/*
 * Stand-in for Minecraft's BlockState, which can't be had here (plain; see README). Holds its block; each
 * block has exactly one state, with no properties. Air is the only empty block, water the only fluid, and
 * every other block counts as solid.
 */
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private static final FluidState NO_FLUID = new FluidState(0, false);
    private static final FluidState WATER_SOURCE = new FluidState(8, true);

    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    /** Whether the block is in the tag: block tags hold no blocks here, so never. */
    public boolean is(TagKey<Block> tag) {
        return false;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** A source of water for the water block, no fluid for any other. */
    public FluidState getFluidState() {
        return block == Blocks.WATER ? WATER_SOURCE : NO_FLUID;
    }

    /** Whether the block is neither air nor a fluid. */
    public boolean isSolid() {
        return !isAir() && getFluidState().isEmpty();
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return isSolid();
    }

    public boolean blocksMotion() {
        return isSolid();
    }

    /** Whether sky light passes down through the block unchanged: only through air. */
    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) {
        return isAir();
    }

    /** The state's properties: none. */
    public Collection<Property<?>> getProperties() {
        return List.of();
    }

    public boolean hasProperty(Property<?> property) {
        return false;
    }

    /** The state's value of {@code property}; states have no properties here, so this always throws. */
    public <T> T getValue(Property<T> property) {
        throw new IllegalArgumentException("No property " + property.getName() + " on this state");
    }
}
