/*
 * Stand-in for Minecraft's ClientPacketListener, which can't be had here (plain; see README): the client's
 * connection to the server; nothing is sent.
 */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    /** Sends {@code command} (without its slash) to the server: nothing is sent here. */
    public void sendCommand(String command) {
    }
}
