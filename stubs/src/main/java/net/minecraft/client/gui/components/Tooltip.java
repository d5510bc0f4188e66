/*
 * Stand-in for Minecraft's Tooltip, which can't be had here (plain; see README): never shown, so its
 * text is not kept.
 */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown when the mouse rests on a widget. */
public final class Tooltip {
    private Tooltip(Component message) {
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }
}
