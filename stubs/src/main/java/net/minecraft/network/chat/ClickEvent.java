/*
 * Stand-in for Minecraft's ClickEvent, which can't be had here (plain; see README): inert.
 */
package net.minecraft.network.chat;

/** What clicking chat text does; nothing is kept here. */
public class ClickEvent {
    public ClickEvent(Action action, String value) {
    }

    public enum Action {
        SUGGEST_COMMAND
    }
}
