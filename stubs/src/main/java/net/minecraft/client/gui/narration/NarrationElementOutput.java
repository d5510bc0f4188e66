/*
 * Stand-in for Minecraft's NarrationElementOutput, which can't be had here (plain; see README).
 */
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what a widget narrates (the stand-in never narrates). */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
