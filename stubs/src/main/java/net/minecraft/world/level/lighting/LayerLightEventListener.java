/*
 * Stand-in for Minecraft's LayerLightEventListener, which can't be had here (plain; see README):
 * the light of one layer.
 */
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** The stored light of {@code section}, or null when none is stored. */
    DataLayer getDataLayerData(SectionPos section);

    /** The light level (0 to 15) at {@code pos}. */
    int getLightValue(BlockPos pos);
}
