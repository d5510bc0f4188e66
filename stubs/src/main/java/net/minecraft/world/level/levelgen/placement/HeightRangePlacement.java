/*
 * Stand-in for Minecraft's HeightRangePlacement, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * Places a feature at heights within a range (the target of HeightRangePlacementMixin). Vanilla's
 * features are not rebuilt: no positions.
 */
public class HeightRangePlacement {
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return Stream.empty();
    }
}
