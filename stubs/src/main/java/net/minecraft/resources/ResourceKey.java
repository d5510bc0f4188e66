/*
 * Stand-in for Minecraft's ResourceKey, which can't be had here (plain; see README): the id of an
 * entry together with the id of its registry, equal by value.
 */
package net.minecraft.resources;

import net.minecraft.core.Registry;

import java.util.Objects;

/** The key of an entry of type {@code T}: its registry's id and its own id. */
public final class ResourceKey<T> {
    /** The registry of registries, which registry keys belong to. */
    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");

    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry,
            ResourceLocation location) {
        return new ResourceKey<>(registry.location, location);
    }

    /** The key of a registry itself. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ROOT, location);
    }

    /** The id of the registry this key belongs to. */
    public ResourceLocation registry() {
        return registry;
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceKey<?> key && registry.equals(key.registry)
                && location.equals(key.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, location);
    }
}
