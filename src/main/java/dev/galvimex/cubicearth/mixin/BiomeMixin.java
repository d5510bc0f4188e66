/*
 * Makes biome temperature ignore height above Y 64 while the Earth climate scope is active.
 * Outside the scope the vanilla method runs unchanged.
 */
package dev.galvimex.cubicearth.mixin;

import dev.galvimex.cubicearth.EarthClimate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the Earth climate is active, biome temperature does not drop with altitude above Y 64.
 */
@Mixin(Biome.class)
public abstract class BiomeMixin {
    /**
     * The body is a stub that never runs, because Mixin binds this method to the target's own
     * method.
     */
    @Shadow
    private float getHeightAdjustedTemperature(BlockPos pos) {
        throw new AssertionError();
    }

    @Inject(method = "getTemperature", at = @At("HEAD"), cancellable = true)
    private void cubicearth$noCoolingWithAltitude(BlockPos pos, CallbackInfoReturnable<Float> cir) {
        // Setting the return value cancels the vanilla lookup. For example, Y 200 is read as Y 64,
        // while Y 40 keeps its own height.
        if (EarthClimate.active()) {
            // Positions above Y 64 are evaluated as if they were at Y 64.
            cir.setReturnValue(getHeightAdjustedTemperature(pos.getY() > 64 ? new BlockPos(pos.getX(), 64, pos.getZ())
                    : pos));
        }
    }
}
