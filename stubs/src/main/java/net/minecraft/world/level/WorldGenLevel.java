/*
 * Stand-in for Minecraft's WorldGenLevel, which can't be had here (plain; see README).
 */
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.BiomeManager;

public interface WorldGenLevel extends LevelHeightAccessor {
    long getSeed();

    RegistryAccess registryAccess();

    BiomeManager getBiomeManager();
}
