/*
 * Stand-in for Minecraft's WorldCreationContext, which can't be had here (plain; see README): the
 * registries a new world is made with and the dimensions chosen for it.
 */
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** What the world creation screen is about to make a world from. */
public record WorldCreationContext(RegistryAccess.Frozen worldgenLoadContext, WorldDimensions selectedDimensions) {

    /** Turns the chosen dimensions into new ones. */
    @FunctionalInterface
    public interface DimensionsUpdater {
        WorldDimensions apply(RegistryAccess.Frozen registries, WorldDimensions dimensions);
    }
}
