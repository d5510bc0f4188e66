/*
 * Stand-in for Minecraft's ServerPlayer, which can't be had here (plain; see README). A player entity in a
 * server level, with an inert connection.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();

    /** A player in {@code level}, added to the level's players. */
    public ServerPlayer(ServerLevel level) {
        super(level);
        level.players().add(this);
    }

    public GameProfile getGameProfile() {
        return new GameProfile("Player");
    }

    /** Where the player appears around {@code spawn} when joining or respawning: the spawn itself here. */
    private BlockPos adjustSpawnLocation(ServerLevel level, BlockPos spawn) {
        return spawn;
    }
}
