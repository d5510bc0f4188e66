/*
 * Stand-in for Minecraft's CanyonCarverConfiguration, which can't be had here (plain: holds its
 * values; see README).
 */
package net.minecraft.world.level.levelgen.carver;

import java.util.Set;

import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

/** The settings of the canyon carver. */
public class CanyonCarverConfiguration extends CarverConfiguration {
    public final FloatProvider verticalRotation;
    public final CanyonShapeConfiguration shape;

    public CanyonCarverConfiguration(float probability, HeightProvider y, FloatProvider yScale,
            VerticalAnchor lavaLevel, CarverDebugSettings debugSettings, Set<Block> replaceable,
            FloatProvider verticalRotation, CanyonShapeConfiguration shape) {
        super(probability, y, yScale, lavaLevel, debugSettings, replaceable);
        this.verticalRotation = verticalRotation;
        this.shape = shape;
    }

    /** The canyon's shape settings; only passed along here. */
    public static final class CanyonShapeConfiguration {
    }
}
