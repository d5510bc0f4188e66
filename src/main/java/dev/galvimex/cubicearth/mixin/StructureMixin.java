/*
 * Wraps vanilla's structure placement. For an Earth generator the placement goes through
 * EarthStructures.relocate, which runs vanilla inside the Earth structure frame and moves the
 * result to the real terrain; other generators place structures unchanged.
 */
package dev.galvimex.cubicearth.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import dev.galvimex.cubicearth.worldgen.EarthStructures;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Places structures of an Earth world through {@link EarthStructures#relocate}.
 */
@Mixin(Structure.class)
public abstract class StructureMixin {
    @WrapMethod(method = "findValidGenerationPoint")
    private Optional<Structure.GenerationStub> cubicearth$relocate(Structure.GenerationContext context,
            Operation<Optional<Structure.GenerationStub>> original) {
        if (context.chunkGenerator() instanceof EarthChunkGenerator earth) {
            return EarthStructures.relocate((Structure) (Object) this, context, earth,
                    framed -> original.call(framed));
        }
        return original.call(context);
    }
}
