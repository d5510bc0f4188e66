/*
 * Stand-in for Minecraft's CaveCarverConfiguration, which can't be had here (plain: holds its
 * values, and implements the mixin accessor as the woven class would; see README).
 */
package net.minecraft.world.level.levelgen.carver;

import dev.galvimex.cubicearth.mixin.CaveCarverConfigurationAccessor;

import java.util.Set;

import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

/** The settings of the cave carver. */
public class CaveCarverConfiguration extends CarverConfiguration implements CaveCarverConfigurationAccessor {
    public final FloatProvider horizontalRadiusMultiplier;
    public final FloatProvider verticalRadiusMultiplier;
    private final FloatProvider floorLevel;

    public CaveCarverConfiguration(float probability, HeightProvider y, FloatProvider yScale,
            VerticalAnchor lavaLevel, CarverDebugSettings debugSettings, Set<Block> replaceable,
            FloatProvider horizontalRadiusMultiplier, FloatProvider verticalRadiusMultiplier,
            FloatProvider floorLevel) {
        super(probability, y, yScale, lavaLevel, debugSettings, replaceable);
        this.horizontalRadiusMultiplier = horizontalRadiusMultiplier;
        this.verticalRadiusMultiplier = verticalRadiusMultiplier;
        this.floorLevel = floorLevel;
    }

    /** What the accessor mixin adds to the woven class: the private floor level. */
    @Override
    public FloatProvider cubicearth$floorLevel() {
        return floorLevel;
    }
}
