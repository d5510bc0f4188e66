/*
 * Stand-in for Minecraft's RegistryAccess, which can't be had here (plain; see README): the
 * registries of a game, by their keys.
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Holds registries by key; a host makes one from the registries it has filled. */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public RegistryAccess(Registry<?>... registries) {
        for (Registry<?> registry : registries) {
            this.registries.put(registry.key(), registry);
        }
    }

    /** The registry under {@code key}, or empty. */
    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) registries.get(key));
    }

    /** The registry under {@code key}; a missing one throws IllegalStateException. */
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
    }

    /** The entries of the registry under {@code key}; a missing one throws IllegalStateException. */
    public <E> HolderGetter<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return registryOrThrow(key);
    }

    /** The registries of a game once they are complete, as world creation hands them out. */
    public static class Frozen extends RegistryAccess {
        public Frozen(Registry<?>... registries) {
            super(registries);
        }
    }
}
