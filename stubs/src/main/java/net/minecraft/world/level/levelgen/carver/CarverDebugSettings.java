/*
 * Stand-in for Minecraft's CarverDebugSettings, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.carver;

/** A carver's debug rendering settings; only passed along here. */
public final class CarverDebugSettings {
}
