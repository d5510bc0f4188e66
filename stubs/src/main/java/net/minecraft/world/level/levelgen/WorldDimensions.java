/*
 * Stand-in for Minecraft's WorldDimensions, which can't be had here (plain; see README): the
 * dimensions of a world being created, each as its chunk generator.
 */
package net.minecraft.world.level.levelgen;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;

import java.util.LinkedHashMap;
import java.util.Map;

/** The generators of a world's dimensions, by dimension id ({@code minecraft:overworld}...). */
public record WorldDimensions(Map<ResourceLocation, ChunkGenerator> dimensions) {
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    /** The generator of {@code minecraft:overworld}, or null when there is none. */
    public ChunkGenerator overworld() {
        return dimensions.get(OVERWORLD);
    }

    /** A copy of these dimensions whose overworld is {@code generator}; {@code registries} are not read. */
    public WorldDimensions replaceOverworldGenerator(RegistryAccess registries, ChunkGenerator generator) {
        Map<ResourceLocation, ChunkGenerator> copy = new LinkedHashMap<>(dimensions);
        copy.put(OVERWORLD, generator);
        return new WorldDimensions(copy);
    }
}
