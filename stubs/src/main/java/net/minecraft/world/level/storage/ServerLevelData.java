/*
 * Stand-in for Minecraft's ServerLevelData, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** The saved data of a server level; only its spawn is named here. */
public interface ServerLevelData {

    void setSpawn(BlockPos spawn, float angle);
}
