/*
 * Entry point on NeoForge, constructed once by the mod loader with the mod bus and the side. It
 * runs shared initialisation, then sets up the client only on the client side. It registers the
 * codecs for the Earth and cube Earth generators and biome sources, and hooks commands, server
 * start and server stop into the game event bus.
 */
package dev.galvimex.cubicearth.neoforge;

import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.neoforge.client.CubicEarthNeoForgeClient;
import dev.galvimex.cubicearth.server.EarthCommands;
import dev.galvimex.cubicearth.worldgen.CubeEarthBiomeSource;
import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import dev.galvimex.cubicearth.worldgen.EarthBiomeSource;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import dev.galvimex.cubicearth.worldgen.EarthData;

import net.minecraft.core.registries.Registries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod("cubicearth")
public final class CubicEarthNeoForge {
    public CubicEarthNeoForge(IEventBus modBus, Dist dist) {
        // Shared initialisation runs before any listener is added.
        CubicEarth.init();

        if (dist.isClient())
            CubicEarthNeoForgeClient.register();

        // Registry work goes on the mod bus. RegisterEvent fires once for each registry, and each
        // register call acts only when its key matches, so these four calls together cover both
        // registries.
        modBus.addListener((RegisterEvent event) -> {
            event.register(Registries.CHUNK_GENERATOR, helper ->
                    helper.register(CubicEarth.id("earth"), EarthChunkGenerator.CODEC));
            // The id earth is used in two different registries, so the names do not collide.
            event.register(Registries.BIOME_SOURCE, helper ->
                    helper.register(CubicEarth.id("earth"), EarthBiomeSource.CODEC));
            event.register(Registries.CHUNK_GENERATOR, helper ->
                    helper.register(CubicEarth.id("cube_earth"), CubeEarthGenerator.CODEC));
            event.register(Registries.BIOME_SOURCE, helper ->
                    helper.register(CubicEarth.id("cube_earth"), CubeEarthBiomeSource.CODEC));
        });

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                EarthCommands.register(event.getDispatcher()));

        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> EarthData.serverStarting());
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> EarthData.serverStopping());
    }
}
