/*
 * Supplies a preset editor for Earth presets when vanilla finds none. The two Earth presets share
 * one editor, and the cube planet preset gets the cube editor.
 */
package dev.galvimex.cubicearth.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.galvimex.cubicearth.client.CubeEarthPresetEditor;
import dev.galvimex.cubicearth.client.EarthPresetEditor;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Supplies Earth's preset editors when the selected preset is one of Earth's and has no
 * editor of its own.
 */
@Mixin(WorldCreationUiState.class)
public abstract class WorldCreationUiStateMixin {
    @Shadow
    public abstract WorldCreationUiState.WorldTypeEntry getWorldType();

    @ModifyReturnValue(method = "getPresetEditor", at = @At("RETURN"))
    private PresetEditor cubicearth$earthEditor(PresetEditor original) {
        // A non-null editor is returned as is, so an existing editor is never replaced.
        if (original != null) {
            return original;
        }

        // The chosen world type may have no preset holder, which is why each check below tests for
        // null.
        Holder<WorldPreset> preset = getWorldType().preset();

        if (preset != null && (preset.is(EarthPresetEditor.EARTH) || preset.is(EarthPresetEditor.CUBE_EARTH))) {
            return EarthPresetEditor.INSTANCE;
        }

        if (preset != null && preset.is(CubeEarthPresetEditor.CUBE_PLANET)) {
            return CubeEarthPresetEditor.INSTANCE;
        }

        // Still null here: presets other than the three named ones get no editor.
        return original;
    }
}
