/*
 * Stand-in for Minecraft's Level, which can't be had here (plain; see README). Holds its dimension type.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.dimension.DimensionType;

public class Level {
    private final Holder<DimensionType> dimensionType;

    public Level(Holder<DimensionType> dimensionType) {
        this.dimensionType = dimensionType;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    /** The target of the mod's LevelMixin; weather is inert here, so it never rains. */
    public boolean isRainingAt(BlockPos pos) {
        return false;
    }
}
