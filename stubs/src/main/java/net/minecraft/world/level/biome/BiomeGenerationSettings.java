/*
 * Stand-in for Minecraft's BiomeGenerationSettings, which can't be had here (plain; see README):
 * inert, biomes carry no carvers here.
 */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

import java.util.List;

/** The carvers (and features) of a biome; vanilla's are not rebuilt, so there are none. */
public final class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings();

    private BiomeGenerationSettings() {
    }

    /** The carvers run in {@code step}: none. */
    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers(GenerationStep.Carving step) {
        return List.of();
    }
}
