/*
 * Stand-in for Minecraft's Holder, which can't be had here (plain; see README): a registry entry's
 * value together with its key.
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;

/** A value as registries hand it out. */
public interface Holder<T> {
    T value();

    /** Whether this is the entry registered under {@code key}. */
    boolean is(ResourceKey<T> key);

    /** The key this value is registered under, or empty for an unregistered value. */
    Optional<ResourceKey<T>> unwrapKey();

    /** A registered entry: its key and its value. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            return this.key.equals(key);
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
