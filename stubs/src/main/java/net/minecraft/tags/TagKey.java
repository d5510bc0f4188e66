/*
 * Stand-in for Minecraft's TagKey, which can't be had here (plain; see README): the id of a tag of
 * registry entries.
 */
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/** A tag of entries of type {@code T}, by its id. */
public record TagKey<T>(ResourceLocation location) {
}
