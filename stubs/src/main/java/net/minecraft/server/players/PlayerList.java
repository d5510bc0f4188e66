/*
 * Stand-in for Minecraft's PlayerList, which can't be had here (plain; see README): the players on
 * a server. None are kept here.
 */
package net.minecraft.server.players;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    /** The player with id {@code uuid}, or null: none are kept here. */
    public ServerPlayer getPlayer(UUID uuid) {
        return null;
    }
}
