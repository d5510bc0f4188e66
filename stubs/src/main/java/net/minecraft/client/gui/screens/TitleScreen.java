/*
 * Stand-in for Minecraft's TitleScreen, which can't be had here (plain; see README): an empty
 * screen.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The game's main menu. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatableWithFallback("narrator.screen.title", "Title Screen"));
    }
}
