/*
 * Stand-in for Minecraft's GameRules, which can't be had here (plain; see README): a world's rules,
 * none of which are kept here.
 */
package net.minecraft.world.level;

public class GameRules {
    /** The default rules. */
    public GameRules() {
    }
}
