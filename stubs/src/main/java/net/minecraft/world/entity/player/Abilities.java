/*
 * Stand-in for Minecraft's Abilities, which can't be had here (plain; see README): what a player
 * may do and is doing.
 */
package net.minecraft.world.entity.player;

public class Abilities {
    /** Whether the player may fly, and whether it is flying. */
    public boolean mayfly;
    public boolean flying;
}
