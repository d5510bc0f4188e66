/*
 * Stand-in for Minecraft's HolderGetter, which can't be had here (plain; see README): looks up
 * registry entries by key.
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;

/** Finds the entries of one registry by key. */
public interface HolderGetter<T> {
    /** The entry under {@code key}, or empty when there is none. */
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /** The entry under {@code key}; a missing one throws IllegalStateException. */
    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }
}
