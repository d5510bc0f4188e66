/*
 * Hooks the mod into Fabric's common startup: it runs shared initialization, registers the codecs
 * of two chunk generators and two biome sources, adds the mod's commands, and ties EarthData to
 * the server's start and stop events.
 */
package dev.galvimex.cubicearth.fabric;

import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.server.EarthCommands;
import dev.galvimex.cubicearth.worldgen.CubeEarthBiomeSource;
import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import dev.galvimex.cubicearth.worldgen.EarthBiomeSource;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import dev.galvimex.cubicearth.worldgen.EarthData;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class CubicEarthFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        CubicEarth.init();
        // Generators and biome sources live in separate registries, so each pair can share an id;
        // the codec lets a dimension that names this id be read and written.
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, CubicEarth.id("earth"), EarthChunkGenerator.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, CubicEarth.id("earth"), EarthBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, CubicEarth.id("cube_earth"), CubeEarthGenerator.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, CubicEarth.id("cube_earth"), CubeEarthBiomeSource.CODEC);

        // Registry access and environment are ignored, so the same commands are added in every
        // environment.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                EarthCommands.register(dispatcher));

        ServerLifecycleEvents.SERVER_STARTING.register(server -> EarthData.serverStarting());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> EarthData.serverStopping());
    }
}
