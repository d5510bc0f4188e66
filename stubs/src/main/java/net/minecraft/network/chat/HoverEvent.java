/*
 * Stand-in for Minecraft's HoverEvent, which can't be had here (plain; see README): inert.
 */
package net.minecraft.network.chat;

/** What hovering over chat text shows; nothing is kept here. */
public class HoverEvent {
    public HoverEvent(Action action, Component value) {
    }

    public enum Action {
        SHOW_TEXT
    }
}
