/*
 * Stand-in for Minecraft's LevelLightEngine, which can't be had here (plain; see README). Light is
 * not computed here: every layer is dark and holds no data, and no section has light enabled.
 */
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    private static final LayerLightEventListener DARK = new LayerLightEventListener() {
        @Override
        public DataLayer getDataLayerData(SectionPos section) {
            return null;
        }

        @Override
        public int getLightValue(BlockPos pos) {
            return 0;
        }
    };

    /** The light of {@code layer}: dark everywhere. */
    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return DARK;
    }

    public boolean lightOnInSection(SectionPos section) {
        return false;
    }

    /** How the engine holds the section's light of {@code layer}: not at all. */
    public LayerLightSectionStorage.SectionType getDebugSectionType(LightLayer layer, SectionPos section) {
        return LayerLightSectionStorage.SectionType.EMPTY;
    }

    /** Works through the pending light changes (there are none) and answers how many it did. */
    public int runLightUpdates() {
        return 0;
    }
}
