/*
 * Wraps the server level tick. Non-Earth levels tick unchanged. Earth levels tick with the climate
 * scope entered around exactly that one call, and then run the wrap step, so the scope never
 * covers the wrap step.
 */
package dev.galvimex.cubicearth.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.galvimex.cubicearth.EarthClimate;
import dev.galvimex.cubicearth.server.EarthWrap;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Runs the tick of an Earth level inside the Earth climate scope, then the Earth wrap tick.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    @WrapMethod(method = "tick(Ljava/util/function/BooleanSupplier;)V")
    private void cubicearth$earthClimate(BooleanSupplier hasTimeLeft, Operation<Void> original) {
        if (!EarthClimate.isEarth((ServerLevel) (Object) this)) {
            original.call(hasTimeLeft);
            return;
        }

        // exit sits in finally so that a throwing tick cannot leave the scope entered for later
        // calls.
        EarthClimate.enter();
        try {
            original.call(hasTimeLeft);
        } finally {
            EarthClimate.exit();
        }

        // Runs after the climate scope has been left.
        EarthWrap.tick((ServerLevel) (Object) this);
    }
}
