/*
 * Stand-in for Minecraft's Registry, which can't be had here (plain; see README): a map from ids to
 * entries, filled with register and read back by id or key.
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The entries of one kind, by id. A host makes one with the registry's key and fills it through
 * {@link #register}.
 */
public class Registry<T> implements HolderGetter<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds {@code value} under {@code id} (replacing any entry there) and answers it. */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.entries.put(id, new Holder.Reference<>(ResourceKey.create(registry.key, id), value));
        return value;
    }

    /** This registry's own key. */
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** The entry registered under {@code id}, or null. */
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = entries.get(id);
        return holder == null ? null : holder.value();
    }

    /** The id that {@code value} is registered under, or null. */
    public ResourceLocation getKey(T value) {
        for (Holder.Reference<T> holder : entries.values()) {
            if (holder.value() == value) {
                return holder.key().location();
            }
        }
        return null;
    }

    /** The entry under {@code key}; a missing one throws IllegalStateException. */
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getOrThrow(key);
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return key.registry().equals(this.key.location()) ? Optional.ofNullable(entries.get(key.location()))
                : Optional.empty();
    }
}
