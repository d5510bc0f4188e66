/*
 * Builds the Customize screen for the cube planet preset. The screen starts from the selected
 * overworld generator when it is a CubeEarthGenerator, and from config and built-in defaults
 * otherwise. When the screen applies its values, the callback goes through the creation screen's
 * UI state to rebuild the overworld generator, applying the new cube settings first and then the
 * earth settings, coverage and rotation. If the overworld is not a cube earth generator when the
 * update runs, the dimensions are returned unchanged.
 */
package dev.galvimex.cubicearth.client;

import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * The Customize button over the cube planet preset.
 */
public final class CubeEarthPresetEditor implements PresetEditor {

    /**
     * Key cubicearth:cube_planet.
     */
    public static final ResourceKey<WorldPreset> CUBE_PLANET =
            ResourceKey.create(Registries.WORLD_PRESET, CubicEarth.id("cube_planet"));

    /**
     * Holds no state, so one shared instance serves every screen.
     */
    public static final CubeEarthPresetEditor INSTANCE = new CubeEarthPresetEditor();

    private CubeEarthPresetEditor() {
    }

    @Override
    public Screen createEditScreen(CreateWorldScreen lastScreen, WorldCreationContext context) {
        ChunkGenerator current = context.selectedDimensions().overworld();

        // For any other generator the fields fall back to the config's default world, default cube
        // settings with edge percent 4, coverage 180 and rotation 0.
        EarthSettings earth = current instanceof CubeEarthGenerator c
                ? c.earth() : EarthConfig.get().defaultWorld();
        CubeWorldSettings cube = current instanceof CubeEarthGenerator c
                ? c.settings() : CubeWorldSettings.defaults().withEdgePercent(CubeEarthGenerator.DEFAULT_EDGE_PERCENT);
        double coverage = current instanceof CubeEarthGenerator c ? c.coverage() : 180;
        double rotation = current instanceof CubeEarthGenerator c ? c.rotation() : 0;

        // The callback receives all four edited values together. The result of withSettings is
        // cast back to CubeEarthGenerator so that withEarth can be applied to it.
        return new EarthCustomizeScreen(lastScreen, earth, cube, coverage, rotation,
                (newEarth, newCube, newCoverage, newRotation) -> lastScreen.getUiState()
                        .updateDimensions((registries, dimensions) ->
                                replaceGenerator(registries, dimensions, generator ->
                                        ((CubeEarthGenerator) generator.withSettings(newCube))
                                                .withEarth(newEarth, newCoverage, newRotation))));
    }

    private static WorldDimensions replaceGenerator(RegistryAccess.Frozen registries,
                                                    WorldDimensions dimensions,
                                                    java.util.function.Function<CubeEarthGenerator, ChunkGenerator> edit) {
        ChunkGenerator overworld = dimensions.overworld();
        // The overworld is read again when the update runs instead of reusing the generator
        // captured when the screen opened, so the edit is only applied if it is still a cube earth
        // generator.
        return overworld instanceof CubeEarthGenerator generator
                ? dimensions.replaceOverworldGenerator(registries, edit.apply(generator))
                : dimensions;
    }
}
