/*
 * Stand-in for Minecraft's Font, which can't be had here (plain; see README): every character is
 * the same fixed width, and nothing is drawn.
 */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Measures text at a fixed width per character. */
public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of {@code text} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
    }
}
