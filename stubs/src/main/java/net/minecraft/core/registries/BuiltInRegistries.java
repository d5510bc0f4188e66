/*
 * Stand-in for Minecraft's BuiltInRegistries, which can't be had here (plain; see README): the
 * game-wide registries of generator and biome source codecs, which mods register into and a host
 * reads back by id.
 */
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class BuiltInRegistries {
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR =
            new Registry<>(Registries.CHUNK_GENERATOR);
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE =
            new Registry<>(Registries.BIOME_SOURCE);
}
