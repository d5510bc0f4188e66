/*
 * Stand-in for Minecraft's Component, which can't be had here (plain; see README): chat text that
 * keeps its literal text or translation key, fallback and arguments, and formats them.
 */
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** A piece of chat text; {@link #getString()} gives it as plain text. */
public interface Component extends Message {
    /** Plain text. */
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    /** No text. */
    static MutableComponent empty() {
        return literal("");
    }

    /**
     * Text under translation {@code key}; with no translations here it reads as the key with
     * {@code arguments} filled into its {@code %s} and {@code %1$s} places.
     */
    static MutableComponent translatable(String key, Object... arguments) {
        return new MutableComponent(null, key, null, arguments);
    }

    /**
     * Text under translation {@code key}; with no translations here it reads as {@code fallback}
     * with {@code arguments} filled into its {@code %s} and {@code %1$s} places.
     */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... arguments) {
        return new MutableComponent(null, key, fallback, arguments);
    }
}
