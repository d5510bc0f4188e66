/*
 * Runs rain checks in Earth levels inside the Earth climate scope, so hooks that test the scope
 * see it as active. Other levels call straight through.
 */
package dev.galvimex.cubicearth.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.galvimex.cubicearth.EarthClimate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Level.class)
public abstract class LevelMixin {
    @WrapMethod(method = "isRainingAt")
    private boolean cubicearth$earthClimate(BlockPos pos, Operation<Boolean> original) {
        if (!EarthClimate.isEarth((Level) (Object) this)) {
            return original.call(pos);
        }

        // The finally block leaves the scope even when the original call throws.
        EarthClimate.enter();
        try {
            return original.call(pos);
        } finally {
            EarthClimate.exit();
        }
    }
}
