/*
 * Exposes the cave carver configuration's floor level provider so that code casting to this
 * interface can read it.
 */
package dev.galvimex.cubicearth.mixin;

import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CaveCarverConfiguration.class)
public interface CaveCarverConfigurationAccessor {
    @Accessor("floorLevel")
    FloatProvider cubicearth$floorLevel();
}
