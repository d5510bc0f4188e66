/*
 * Stand-in for Minecraft's WorldDataConfiguration, which can't be had here (plain; see README): the
 * data packs and features a world is created with; only the default one is made here.
 */
package net.minecraft.world.level;

public final class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();

    private WorldDataConfiguration() {
    }
}
