/*
 * Stand-in for NeoForge's RegisterEvent, which can't be had here (plain; see README).
 */
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted on the mod bus once for each registry, to fill it. A host posts one per registry it
 * wants filled.
 */
public class RegisterEvent extends Event implements IModBusEvent {

    private final Registry<?> registry;

    /** @param registry the registry this event fills */
    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    /**
     * Hands {@code consumer} a helper that registers into this event's registry, when that
     * registry's key is {@code registryKey}; does nothing for any other key.
     */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(registry.key())) {
            Registry<T> target = (Registry<T>) registry;
            consumer.accept((id, value) -> Registry.register(target, id, value));
        }
    }

    /** Registers entries into one registry. */
    @FunctionalInterface
    public interface RegisterHelper<T> {

        void register(ResourceLocation id, T value);
    }
}
