/*
 * Stand-in for Minecraft's LocalPlayer, which can't be had here (plain; see README): the client's own
 * player, a plain player in its level.
 */
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection = new ClientPacketListener();

    public LocalPlayer(Level level) {
        super(level);
    }
}
