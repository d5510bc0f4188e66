/*
 * Stand-in for Minecraft's NoiseColumn, which can't be had here (plain; see README). A column of block
 * states from its lowest y up; nothing of it is kept.
 */
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

public class NoiseColumn {
    public NoiseColumn(int minY, BlockState[] column) {
    }
}
