/*
 * Stand-in for Minecraft's WorldPreset, which can't be had here (plain; see README): a world type
 * offered on the world creation screen, holding the dimensions it creates.
 */
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPreset {
    private final WorldDimensions dimensions;

    public WorldPreset(WorldDimensions dimensions) {
        this.dimensions = dimensions;
    }

    /** The dimensions a world of this type starts with. */
    public WorldDimensions createWorldDimensions() {
        return dimensions;
    }
}
