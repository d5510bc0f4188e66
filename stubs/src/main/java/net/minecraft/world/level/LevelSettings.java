/*
 * Stand-in for Minecraft's LevelSettings, which can't be had here (plain; see README): what a new
 * world is created with besides its generation.
 */
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
        boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
}
