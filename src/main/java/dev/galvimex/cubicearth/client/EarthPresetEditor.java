/*
 * Builds the Customize screen for the earth and cube_earth presets. When the selected overworld is
 * an EarthChunkGenerator, the screen starts from its settings and gets a biome lookup. Otherwise
 * it starts from the config's default world and gets no lookup. On apply, the callback swaps the
 * overworld for a copy made with withSettings. Other dimensions, and overworlds that are not
 * EarthChunkGenerator, are left as they were.
 */
package dev.galvimex.cubicearth.client;

import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.EarthBiome;
import dev.galvimex.cubicearth.worldgen.EarthBiomeSource;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * Customize button for the Earth presets.
 */
public final class EarthPresetEditor implements PresetEditor {

    /**
     * Key cubicearth:earth.
     */
    public static final ResourceKey<WorldPreset> EARTH =
            ResourceKey.create(Registries.WORLD_PRESET, CubicEarth.id("earth"));

    /**
     * Key cubicearth:cube_earth; both presets share this editor.
     */
    public static final ResourceKey<WorldPreset> CUBE_EARTH =
            ResourceKey.create(Registries.WORLD_PRESET, CubicEarth.id("cube_earth"));

    /**
     * Holds no state, so one shared instance serves every screen.
     */
    public static final EarthPresetEditor INSTANCE = new EarthPresetEditor();

    private EarthPresetEditor() {
    }

    @Override
    public Screen createEditScreen(CreateWorldScreen lastScreen, WorldCreationContext context) {
        ChunkGenerator current = context.selectedDimensions().overworld();
        EarthSettings initial = current instanceof EarthChunkGenerator earth
                ? earth.settings()
                : EarthConfig.get().defaultWorld();
        // Null when the overworld is not an Earth generator, or when its biome source is not an
        // EarthBiomeSource, and the screen is given that null.
        Function<EarthBiome, Holder<Biome>> biomes = current instanceof EarthChunkGenerator earth
                ? biomeHolders(earth) : null;

        return new EarthCustomizeScreen(lastScreen, initial, biomes, settings ->
                lastScreen.getUiState().updateDimensions((RegistryAccess.Frozen registries,
                                                          WorldDimensions dimensions) -> {
                    // The overworld is read again when the update runs, so settings are only
                    // applied if it is still an EarthChunkGenerator.
                    ChunkGenerator generator = dimensions.overworld();
                    if (!(generator instanceof EarthChunkGenerator earth)) {
                        return dimensions;
                    }
                    return dimensions.replaceOverworldGenerator(registries,
                            earth.withSettings(settings));
                }));
    }

    /**
     * Returns a reference to source.holder that maps each EarthBiome to its biome holder, or null
     * for any other biome source.
     */
    private static Function<EarthBiome, Holder<Biome>> biomeHolders(EarthChunkGenerator earth) {
        if (earth.getBiomeSource() instanceof EarthBiomeSource source) {
            return source::holder;
        }
        return null;
    }
}
