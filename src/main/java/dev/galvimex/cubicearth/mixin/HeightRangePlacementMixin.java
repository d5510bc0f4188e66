/*
 * Moves every position from height range placement by the Earth generator's underground shift for
 * its column, so vanilla's fixed Y bands follow the terrain. Other generators, and placement
 * nested inside a cube region, keep the vanilla positions.
 */
package dev.galvimex.cubicearth.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.galvimex.bettercubicchunks.server.gen.CubeGenRegion;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * In Earth worlds, {@code height_range} positions are shifted by the generator's underground
 * shift for their column, so fixed Y ranges follow the local terrain.
 */
@Mixin(HeightRangePlacement.class)
public abstract class HeightRangePlacementMixin {
    /**
     * This runs after vanilla has built the stream, so the shift is applied lazily as the stream
     * is consumed.
     */
    @ModifyReturnValue(method = "getPositions", at = @At("RETURN"))
    private Stream<BlockPos> cubicearth$relativeToGround(Stream<BlockPos> positions,
                                                         PlacementContext context,
                                                         RandomSource random,
                                                         BlockPos pos) {
        if (context.generator() instanceof EarthChunkGenerator earth) {
            // Nested placement inside a cube region keeps its positions unshifted.
            if (context.getLevel() instanceof CubeGenRegion region && region.placementDepth() > 0) {
                return positions;
            }
            // The shift is looked up for each position, since positions can lie in different
            // columns. A shift of 40 turns Y 10 into Y 50, and a negative shift moves the position
            // down.
            return positions.map(p -> p.above(earth.undergroundShift(p.getX(), p.getZ())));
        }
        return positions;
    }
}
