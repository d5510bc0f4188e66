/*
 * Replaces the vanilla minimum surface level with one computed from the Earth terrain column
 * whenever an Earth world is in scope. When none is in scope, vanilla behaviour is kept.
 */
package dev.galvimex.cubicearth.mixin;

import dev.galvimex.cubicearth.worldgen.EarthScope;
import dev.galvimex.cubicearth.worldgen.EarthWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While an Earth world is in scope, the surface rules' minimum surface level is derived from
 * the Earth terrain height of the current column.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context", priority = 900)
public abstract class SurfaceRulesContextMixin {
    @Shadow
    int blockX;

    @Shadow
    int blockZ;

    @Shadow
    int surfaceDepth;

    @Inject(method = "getMinSurfaceLevel", at = @At("HEAD"), cancellable = true)
    private void cubicearth$exactSurface(CallbackInfoReturnable<Integer> cir) {
        EarthWorld world = EarthScope.current();

        if (world != null) {
            // The arithmetic shift by 4 gives the chunk coordinate and floors negatives. Block X
            // -1 lies in chunk -1, and X 17 lies in chunk 1.
            int ground = world.chunk(blockX >> 4, blockZ >> 4).terrainY(blockX, blockZ);
            // For example, ground 70 with surface depth 3 gives 70 + 3 - 8 = 65.
            cir.setReturnValue(ground + surfaceDepth - 8);
        }
    }
}
