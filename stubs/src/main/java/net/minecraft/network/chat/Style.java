/*
 * Stand-in for Minecraft's Style, which can't be had here (plain; see README): inert, every change
 * answers the same style.
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** The look of chat text; nothing is kept here. */
public final class Style {
    public Style withColor(ChatFormatting color) {
        return this;
    }

    public Style withClickEvent(ClickEvent event) {
        return this;
    }

    public Style withHoverEvent(HoverEvent event) {
        return this;
    }
}
