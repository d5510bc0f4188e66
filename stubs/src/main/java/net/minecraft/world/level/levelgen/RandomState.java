/*
 * Stand-in for Minecraft's RandomState, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The seeded noises of a world: vanilla's noise, climate and surface are not rebuilt, so it hands
 * out an empty climate sampler and an inert surface system.
 */
public final class RandomState {
    private final SurfaceSystem surfaceSystem = new SurfaceSystem();
    private final Climate.Sampler sampler = new Climate.Sampler();

    private RandomState() {
    }

    public static RandomState create(NoiseGeneratorSettings settings,
            HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState();
    }

    public SurfaceSystem surfaceSystem() {
        return surfaceSystem;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
