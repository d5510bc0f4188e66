/*
 * Stand-in for Minecraft's BackupConfirmScreen, which can't be had here (plain; see README): an
 * empty screen.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Asks whether to back a world up before opening it. */
public class BackupConfirmScreen extends Screen {
    public BackupConfirmScreen(Component title) {
        super(title);
    }
}
