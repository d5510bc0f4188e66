/*
 * Stand-in for Minecraft's WorldOpenFlows, which can't be had here (plain; see README): there are no
 * saved worlds to open or create, so both flows do nothing.
 */
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** Opens saved worlds and creates new ones. */
public class WorldOpenFlows {

    public void openWorld(String levelId, Runnable onFail) {
    }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
    }
}
