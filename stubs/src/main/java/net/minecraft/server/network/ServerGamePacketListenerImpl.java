/*
 * Stand-in for Minecraft's ServerGamePacketListenerImpl, which can't be had here (plain; see README).
 * Networking is inert: packets go nowhere.
 */
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;

public class ServerGamePacketListenerImpl {
    public void send(ClientboundMoveVehiclePacket packet) {
    }
}
