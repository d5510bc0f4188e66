/*
 * Stand-in for Minecraft's CarverConfiguration, which can't be had here (plain: holds its values;
 * see README).
 */
package net.minecraft.world.level.levelgen.carver;

import java.util.Set;

import net.minecraft.util.valueproviders.FloatProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

/** The settings every carver has: how often it starts, where, and what it may replace. */
public class CarverConfiguration {
    public final float probability;
    public final HeightProvider y;
    public final FloatProvider yScale;
    public final VerticalAnchor lavaLevel;
    public final CarverDebugSettings debugSettings;
    public final Set<Block> replaceable;

    public CarverConfiguration(float probability, HeightProvider y, FloatProvider yScale,
            VerticalAnchor lavaLevel, CarverDebugSettings debugSettings, Set<Block> replaceable) {
        this.probability = probability;
        this.y = y;
        this.yScale = yScale;
        this.lavaLevel = lavaLevel;
        this.debugSettings = debugSettings;
        this.replaceable = replaceable;
    }
}
