/*
 * Stand-in for Minecraft's NoiseChunk, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.blending.Blender;

/** Vanilla's per-chunk noise sampler, which the surface system and carvers read; inert here. */
public class NoiseChunk {
    public NoiseChunk(int cellCountXZ, RandomState random, int firstBlockX, int firstBlockZ,
            NoiseSettings noiseSettings, Beardifier beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluidPicker, Blender blender) {
    }
}
