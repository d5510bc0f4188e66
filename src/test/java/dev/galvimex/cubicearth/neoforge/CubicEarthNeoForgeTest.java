/*
 * Builds the NeoForge entry point on a fresh mod bus, then posts the events the loader and game
 * would post and checks each effect in turn: codec registration, the earth command, suspending and
 * resuming tile fetching around server stop and start, and the client-only hook. The steps share
 * static state (EarthClimate.clientCheck, the global NeoForge.EVENT_BUS and EarthData's tile
 * store), so their order matters. The store is resumed before the client-side construction, and
 * the client check is asserted last.
 */
package dev.galvimex.cubicearth.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.EarthClimate;
import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.data.TileUnavailableException;
import dev.galvimex.cubicearth.worldgen.CubeEarthBiomeSource;
import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import dev.galvimex.cubicearth.worldgen.EarthBiomeSource;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import dev.galvimex.cubicearth.worldgen.EarthData;
import com.mojang.serialization.MapCodec;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;

/** Loading on NeoForge: the mod class constructed with a real mod bus, and the events the loader and game post. */
class CubicEarthNeoForgeTest {

    @Test
    void constructionRegistersCodecsCommandServerHooksAndOnTheClientItsSide() {
        // Reading a static field of TestGame forces that class to initialise before the mod is
        // constructed.
        TestGame.OPS.getClass();
        // A recognisable lambda is installed first so that identity can show whether construction
        // replaced it; on a dedicated server it must stay in place.
        BooleanSupplier serverCheck = () -> false;
        EarthClimate.clientCheck = serverCheck;
        // The marker type makes the bus accept only IModBusEvent events, as a loader's mod bus
        // does; the RegisterEvents below are posted on it.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        new CubicEarthNeoForge(modBus, Dist.DEDICATED_SERVER);
        assertSame(serverCheck, EarthClimate.clientCheck);

        // Each RegisterEvent carries one registry, so posting both shows that the listener puts
        // each codec into the registry whose key matches.
        Registry<MapCodec<? extends ChunkGenerator>> generators = new Registry<>(Registries.CHUNK_GENERATOR);
        Registry<MapCodec<? extends BiomeSource>> sources = new Registry<>(Registries.BIOME_SOURCE);
        modBus.post(new RegisterEvent(generators));
        modBus.post(new RegisterEvent(sources));
        // The same codec instances must be registered under the mod's "earth" and "cube_earth"
        // ids, for both generators and biome sources.
        assertSame(EarthChunkGenerator.CODEC, generators.get(CubicEarth.id("earth")));
        assertSame(CubeEarthGenerator.CODEC, generators.get(CubicEarth.id("cube_earth")));
        assertSame(EarthBiomeSource.CODEC, sources.get(CubicEarth.id("earth")));
        assertSame(CubeEarthBiomeSource.CODEC, sources.get(CubicEarth.id("cube_earth")));

        // Commands are registered through the game-wide NeoForge bus, not the mod bus, so this
        // dispatcher receives them from that post.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // The level gets a null generator, so it isn't an Earth world, and "earth info" must fail
        // with that message at permission level 2.
        CommandSourceStack source = new CommandSourceStack(message -> { }, new Vec3(0, 0, 0),
                new ServerLevel(new MinecraftServer(), null, null), 2, null);
        assertEquals("This dimension is not an Earth world.",
                assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("earth info", source)).getMessage());

        // Stopping the server suspends the tile store: a fetch then throws, with a message
        // mentioning "suspended".
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(new MinecraftServer()));
        assertTrue(assertThrows(TileUnavailableException.class,
                () -> EarthData.tiles().store().fetch(TileLayer.ELEVATION, 9, 2, 2)).getMessage().contains("suspended"));
        // About-to-start resumes the store, so the same fetch must now return without throwing.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(new MinecraftServer()));
        EarthData.tiles().store().fetch(TileLayer.ELEVATION, 9, 2, 2);

        // Constructing for the client side replaces clientCheck, so it no longer matches the
        // server lambda.
        new CubicEarthNeoForge(BusBuilder.builder().markerType(IModBusEvent.class).build(), Dist.CLIENT);
        assertNotSame(serverCheck, EarthClimate.clientCheck);
    }
}
