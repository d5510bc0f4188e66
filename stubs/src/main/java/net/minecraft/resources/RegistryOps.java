/*
 * Stand-in for Minecraft's RegistryOps, which can't be had here (plain; see README): the data
 * format of the stand-in serialization library carrying the game's registries, so codecs can look
 * entries up while decoding.
 */
package net.minecraft.resources;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;

import java.util.Optional;

/** A format (JSON, as every format here) together with the registries to look entries up in. */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final RegistryAccess registries;

    private RegistryOps(RegistryAccess registries) {
        this.registries = registries;
    }

    /** The format of {@code delegate} (e.g. {@code JsonOps.INSTANCE}) with {@code registries}. */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) {
        return new RegistryOps<>(registries);
    }

    /** The entries of the registry under {@code key}, or empty when there is no such registry. */
    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        return registries.<E>registry(key).map(registry -> registry);
    }

    /**
     * A record field that reads no key: decoding answers the lookup of registry {@code key} from
     * the RegistryOps it is decoded with (an error under any other ops), and encoding writes
     * nothing.
     */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(
            ResourceKey<? extends Registry<? extends E>> key) {
        MapCodec<HolderGetter<E>> lookup = new MapCodec<>() {
            @Override
            public DataResult<HolderGetter<E>> decode(DynamicOps<?> ops, JsonObject input) {
                if (!(ops instanceof RegistryOps<?> registryOps)) {
                    return DataResult.error(() -> "Not a registry ops");
                }
                return registryOps.<E>getter(key).<DataResult<HolderGetter<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + key));
            }

            @Override
            public DataResult<JsonObject> encode(HolderGetter<E> value, DynamicOps<?> ops, JsonObject out) {
                return DataResult.success(out);
            }
        };
        return lookup.forGetter(record -> null);
    }
}
