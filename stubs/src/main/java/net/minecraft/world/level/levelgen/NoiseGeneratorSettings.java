/*
 * Stand-in for Minecraft's NoiseGeneratorSettings, which can't be had here (plain: holds its
 * values, and a codec that names registered settings by id; see README).
 */
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The settings of a noise generator (such as {@code minecraft:overworld}), as registered under
 * {@link Registries#NOISE_SETTINGS}. {@code spawnTarget} and {@code noiseRouter} are vanilla's
 * and only passed along here.
 */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock,
        BlockState defaultFluid, NoiseRouter noiseRouter, SurfaceRules.RuleSource surfaceRule,
        List<?> spawnTarget, int seaLevel, boolean disableMobGeneration, boolean aquifersEnabled,
        boolean oreVeinsEnabled, boolean useLegacyRandomSource) {

    /**
     * Registered settings by id, e.g. {@code "minecraft:overworld"}: decoding looks the id up in
     * the registries of the RegistryOps it is decoded with; an unregistered holder can't be
     * written.
     */
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = new Codec<>() {
        @Override
        public DataResult<Holder<NoiseGeneratorSettings>> decode(DynamicOps<?> ops, JsonElement input) {
            if (!(ops instanceof RegistryOps<?> registryOps)) {
                return DataResult.error(() -> "Not a registry ops");
            }
            return Codec.STRING.decode(ops, input).flatMap(id -> registryOps.<NoiseGeneratorSettings>getter(
                    Registries.NOISE_SETTINGS)
                .flatMap(getter -> getter.get(ResourceKey.create(Registries.NOISE_SETTINGS,
                    ResourceLocation.parse(id))))
                .<DataResult<Holder<NoiseGeneratorSettings>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown noise settings: " + id)));
        }

        @Override
        public DataResult<JsonElement> encode(Holder<NoiseGeneratorSettings> value, DynamicOps<?> ops) {
            return value instanceof Holder.Reference<NoiseGeneratorSettings> reference
                ? DataResult.success(new JsonPrimitive(reference.key().location().toString()))
                : DataResult.error(() -> "Noise settings without an id");
        }
    };
}
