/*
 * Stand-in for Minecraft's WorldCreationUiState, which can't be had here (plain; see README): the
 * creation screen's settings, the world types it offers and the one chosen.
 */
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.jetbrains.annotations.Nullable;

/** What the world creation screen shows and edits. */
public class WorldCreationUiState {
    private WorldCreationContext settings;
    private final List<WorldTypeEntry> normalPresetList;
    private WorldTypeEntry worldType;

    /** Starts on the first of {@code normalPresetList} (on no preset when it is empty). */
    public WorldCreationUiState(WorldCreationContext settings, List<WorldTypeEntry> normalPresetList) {
        this.settings = settings;
        this.normalPresetList = normalPresetList;
        this.worldType = normalPresetList.isEmpty() ? new WorldTypeEntry(null) : normalPresetList.get(0);
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    /** Replaces the chosen dimensions with what {@code updater} makes of them. */
    public void updateDimensions(WorldCreationContext.DimensionsUpdater updater) {
        settings = new WorldCreationContext(settings.worldgenLoadContext(),
                updater.apply(settings.worldgenLoadContext(), settings.selectedDimensions()));
    }

    public List<WorldTypeEntry> getNormalPresetList() {
        return normalPresetList;
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    public void setWorldType(WorldTypeEntry worldType) {
        this.worldType = worldType;
    }

    /** The chosen world type's Customize screen maker: no preset has one here. */
    @Nullable
    public PresetEditor getPresetEditor() {
        return null;
    }

    /** A world type on offer: its preset, or none. */
    public record WorldTypeEntry(@Nullable Holder<WorldPreset> preset) {
    }
}
