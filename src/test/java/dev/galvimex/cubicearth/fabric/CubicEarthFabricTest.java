/*
 * Starts the mod under TestGame, then checks its Fabric registrations from the outside. It
 * compares the registered codecs with the generator and biome-source codecs, runs the /earth
 * command against a level that is not an Earth world, and fires the server stopping and starting
 * hooks. The test calls the hooks in that order and checks that the shared tile store refuses
 * fetches between them and accepts them again afterwards.
 */
package dev.galvimex.cubicearth.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.data.TileUnavailableException;
import dev.galvimex.cubicearth.worldgen.CubeEarthBiomeSource;
import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import dev.galvimex.cubicearth.worldgen.EarthBiomeSource;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import dev.galvimex.cubicearth.worldgen.EarthData;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Loading on Fabric: the codecs, the /earth command and the server hooks, as the loader and game call them. */
class CubicEarthFabricTest {

    @Test
    void onInitializeRegistersCodecsCommandAndServerHooks() throws Exception {
        TestGame.OPS.getClass(); // loads the mod through onInitialize
        // Each id must map to the very codec instance its class holds.
        assertSame(EarthChunkGenerator.CODEC, BuiltInRegistries.CHUNK_GENERATOR.get(CubicEarth.id("earth")));
        assertSame(EarthBiomeSource.CODEC, BuiltInRegistries.BIOME_SOURCE.get(CubicEarth.id("earth")));
        assertSame(CubeEarthGenerator.CODEC, BuiltInRegistries.CHUNK_GENERATOR.get(CubicEarth.id("cube_earth")));
        assertSame(CubeEarthBiomeSource.CODEC, BuiltInRegistries.BIOME_SOURCE.get(CubicEarth.id("cube_earth")));

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Every registered command callback is replayed into a fresh dispatcher. The callbacks
        // must not use the two arguments passed as null.
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.callbacks()) {
            callback.register(dispatcher, null, null);
        }
        // The level is built without an Earth generator, so the command must reject it.
        ServerLevel plain = new ServerLevel(new MinecraftServer(), null, null);
        CommandSourceStack source = new CommandSourceStack(message -> { }, new Vec3(0, 0, 0), plain, 2, null);
        CommandSyntaxException notEarth = assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("earth where", source));
        assertEquals("This dimension is not an Earth world.", notEarth.getMessage());

        // Calling tiles() first makes sure the shared store exists before the stopping hook runs.
        EarthData.tiles();
        ServerLifecycleEvents.SERVER_STOPPING.callbacks().forEach(hook -> hook.onServerStopping(null));
        TileUnavailableException stopped = assertThrows(TileUnavailableException.class,
                () -> EarthData.tiles().store().fetch(TileLayer.ELEVATION, 9, 1, 1));
        assertTrue(stopped.getMessage().contains("suspended"));
        ServerLifecycleEvents.SERVER_STARTING.callbacks().forEach(hook -> hook.onServerStarting(null));
        // After the starting hook the same fetch must not throw, which the test requires without
        // checking the result.
        EarthData.tiles().store().fetch(TileLayer.ELEVATION, 9, 1, 1);
    }
}
