package dev.galvimex.cubicearth.fabric;

import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.server.EarthCommands;
import dev.galvimex.cubicearth.worldgen.EarthBiomeSource;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import dev.galvimex.cubicearth.worldgen.EarthData;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2378;
import net.minecraft.class_7923;

public final class CubicEarthFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        CubicEarth.init();
        class_2378.method_10230(class_7923.field_41157, CubicEarth.id("earth"), EarthChunkGenerator.CODEC);
        class_2378.method_10230(class_7923.field_41156, CubicEarth.id("earth"), EarthBiomeSource.CODEC);

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                EarthCommands.register(dispatcher));

        ServerLifecycleEvents.SERVER_STARTING.register(server -> EarthData.serverStarting());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> EarthData.serverStopping());
    }
}
