/*
 * Stand-in for Minecraft's ClientboundMoveVehiclePacket, which can't be had here (plain; see
 * README): inert, networking is not rebuilt.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/** Tells a client where the vehicle it drives now is; nothing is kept or sent here. */
public class ClientboundMoveVehiclePacket {
    public ClientboundMoveVehiclePacket(Entity vehicle) {
    }
}
