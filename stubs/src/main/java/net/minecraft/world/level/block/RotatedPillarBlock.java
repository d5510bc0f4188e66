/*
 * Stand-in for Minecraft's RotatedPillarBlock, which can't be had here (plain; see README): a block
 * that stands along an axis, as logs do.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class RotatedPillarBlock extends Block {
    /** The axis the block stands along. */
    public static final EnumProperty<Direction.Axis> AXIS = new EnumProperty<>("axis");
}
