/*
 * Stand-in for Minecraft's NarratedElementType, which can't be had here (plain; see README).
 */
package net.minecraft.client.gui.narration;

/** What part of a widget a narration line describes. */
public enum NarratedElementType {
    TITLE
}
