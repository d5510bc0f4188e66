/*
 * Stand-in for Minecraft's CommonComponents, which can't be had here (plain; see README): the chat
 * texts that many screens share.
 */
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
}
