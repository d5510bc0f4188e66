/*
 * Stand-in for the game's launcher and the mod loaders (Minecraft, Fabric and NeoForge can't be had
 * here; see README). It loads the mod as the chosen loader does, decodes a world preset's overworld
 * generator through the codec that the mod registered, optionally edits it on the Customize screen,
 * generates the chunks around an operator player, and runs /earth commands read from standard input.
 *
 * Usage: Main [--loader fabric|neoforge] [--client] [--place NAME] [--preset ID]
 */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeTerrain;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;
import dev.galvimex.cubicearth.client.CubeEarthPresetEditor;
import dev.galvimex.cubicearth.client.EarthPresetEditor;
import dev.galvimex.cubicearth.server.EarthSpawn;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Starts the mod on the stand-in host. */
public final class Main {
    /** Vanilla's overworld biomes, the registry a world's biome sources decode against. */
    private static final String[] BIOMES = ("plains sunflower_plains snowy_plains ice_spikes desert swamp mangrove_swamp "
            + "forest flower_forest birch_forest dark_forest old_growth_birch_forest old_growth_pine_taiga "
            + "old_growth_spruce_taiga taiga snowy_taiga savanna savanna_plateau windswept_hills "
            + "windswept_gravelly_hills windswept_forest windswept_savanna jungle sparse_jungle bamboo_jungle badlands "
            + "eroded_badlands wooded_badlands meadow cherry_grove grove snowy_slopes frozen_peaks jagged_peaks "
            + "stony_peaks river frozen_river beach snowy_beach stony_shore warm_ocean lukewarm_ocean "
            + "deep_lukewarm_ocean ocean deep_ocean cold_ocean deep_cold_ocean frozen_ocean deep_frozen_ocean "
            + "mushroom_fields dripstone_caves lush_caves deep_dark").split(" ");
    private static final long SEED = 20261218L;
    /** Blocks of the generated chunks above and below the player's ground. */
    private static final int HALF_HEIGHT = 192;

    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    private static final MinecraftServer SERVER = new MinecraftServer();
    private static RandomState random;

    private Main() {
    }

    /**
     * Unlike Minecraft's server Main, which starts a dedicated server, this main loads the mod for
     * the loader named by --loader (fabric by default), decodes the overworld generator of the
     * preset named by --preset, generates chunks around one player and runs commands read line by
     * line from standard input.
     */
    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        String loader = option(options, "--loader", "fabric");
        boolean client = options.contains("--client");
        ResourceLocation preset = ResourceLocation.parse(option(options, "--preset", "cubicearth:earth"));

        if (loader.equals("fabric")) {
            JsonObject entrypoints = read("/fabric.mod.json").getAsJsonObject("entrypoints");
            ((ModInitializer) create(entrypoints.getAsJsonArray("main").get(0).getAsString())).onInitialize();
            if (client) {
                ((ClientModInitializer) create(entrypoints.getAsJsonArray("client").get(0).getAsString()))
                        .onInitializeClient();
            }
            CommandRegistrationCallback.EVENT.callbacks().forEach(callback -> callback.register(DISPATCHER, null, null));
            ServerLifecycleEvents.SERVER_STARTING.callbacks().forEach(hook -> hook.onServerStarting(SERVER));
        } else {
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            modClass().getConstructor(IEventBus.class, Dist.class)
                    .newInstance(modBus, client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
            modBus.post(new RegisterEvent(BuiltInRegistries.CHUNK_GENERATOR));
            modBus.post(new RegisterEvent(BuiltInRegistries.BIOME_SOURCE));
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(SERVER));
        }

        // Unlike the game, which loads its registries from data packs, these are built in code by
        // registries(), so only the overworld biomes, the overworld noise settings and an empty
        // noise registry can be looked up.
        RegistryAccess.Frozen registries = registries();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        random = RandomState.create(registries.registryOrThrow(Registries.NOISE_SETTINGS)
                .get(ResourceLocation.withDefaultNamespace("overworld")), null, SEED);

        String[] id = preset.toString().split(":");
        JsonObject generatorJson = read("/data/" + id[0] + "/worldgen/world_preset/" + id[1] + ".json").getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld").getAsJsonObject("generator");
        ResourceLocation type = ResourceLocation.parse(generatorJson.get("type").getAsString());
        @SuppressWarnings("unchecked")
        MapCodec<ChunkGenerator> codec = (MapCodec<ChunkGenerator>) BuiltInRegistries.CHUNK_GENERATOR.get(type);
        ChunkGenerator generator = codec.codec().parse(ops, generatorJson).getOrThrow();
        System.out.println("World preset " + preset + ": " + generator.getClass().getSimpleName());

        if (client) {
            generator = customize(preset, generator, registries, option(options, "--place", "Interlaken"));
        }

        ServerLevel level = new ServerLevel(SERVER, null, generator);
        ServerPlayer player = new ServerPlayer(level);
        BlockPos spawn = spawn(generator);
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        generate(level, player, registries);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            double x = player.getX(), z = player.getZ();
            try {
                DISPATCHER.execute(line.trim(), new CommandSourceStack(reply -> System.out.println(reply.getString()),
                        new Vec3(player.getX(), player.getY(), player.getZ()), level, 4, player));
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
            if (player.getX() != x || player.getZ() != z) {
                generate(level, player, registries);
            }
        }

        if (loader.equals("fabric")) {
            ServerLifecycleEvents.SERVER_STOPPING.callbacks().forEach(hook -> hook.onServerStopping(SERVER));
        } else {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(SERVER));
        }
        // Nothing is written to disk here, unlike the game, which keeps the world's generator with
        // the saved world; the generator is only encoded back through the same codec and printed,
        // with its type added by hand.
        JsonObject saved = codec.codec().encodeStart(ops, level.getChunkSource().getGenerator()).getOrThrow()
                .getAsJsonObject();
        saved.addProperty("type", type.toString());
        System.out.println("Saved overworld generator: " + saved);
    }

    /**
     * The game's worldgen registries as generators decode against them: vanilla's overworld biomes, the overworld
     * noise settings, and vanilla's noise parameters (none: vanilla's noise doesn't run here).
     */
    public static RegistryAccess.Frozen registries() {
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        for (String biome : BIOMES) {
            boolean cold = biome.matches(".*(snowy|frozen|ice|grove|peaks).*");
            Registry.register(biomes, ResourceLocation.withDefaultNamespace(biome), new Biome(cold ? -0.5f : 0.8f));
        }
        Registry<NoiseGeneratorSettings> noise = new Registry<>(Registries.NOISE_SETTINGS);
        Registry.register(noise, ResourceLocation.withDefaultNamespace("overworld"), new NoiseGeneratorSettings(
                new NoiseSettings(-64, 384, 1), Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(),
                new NoiseRouter(), null, List.of(), 63, false, true, true, false));
        return new RegistryAccess.Frozen(biomes, noise, new Registry<>(Registries.NOISE));
    }

    private static String option(List<String> options, String name, String fallback) {
        int at = options.indexOf(name);
        return at >= 0 && at + 1 < options.size() ? options.get(at + 1) : fallback;
    }

    private static JsonObject read(String resource) throws Exception {
        try (InputStream in = Main.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No resource " + resource);
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getConstructor().newInstance();
    }

    /** The class that carries {@code @Mod} with the id of neoforge.mods.toml, found as NeoForge does: by scanning the mod. */
    private static Class<?> modClass() throws Exception {
        // The mod runs from its class folder (target/classes), which holds the toml and the classes.
        Path toml = Path.of(Main.class.getResource("/META-INF/neoforge.mods.toml").toURI());
        String id = Files.readAllLines(toml).stream()
                .filter(line -> line.startsWith("modId")).findFirst().orElseThrow().replaceAll(".*\"(.*)\".*", "$1");
        Path root = toml.getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                Class<?> candidate = Class.forName(name, false, Main.class.getClassLoader());
                Mod mod = candidate.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(id)) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("No @Mod(\"" + id + "\") class");
    }

    /**
     * What the world creation screen does when Customize is pressed: the preset's editor opens its screen, the
     * place is typed into the search box, Enter takes it, and Done hands the updated dimensions back.
     */
    private static ChunkGenerator customize(ResourceLocation preset, ChunkGenerator generator,
            RegistryAccess.Frozen registries, String place) {
        ResourceKey<WorldPreset> key = ResourceKey.create(Registries.WORLD_PRESET, preset);
        WorldCreationUiState state = new WorldCreationUiState(new WorldCreationContext(registries,
                new WorldDimensions(Map.of(ResourceLocation.withDefaultNamespace("overworld"), generator))),
                List.of(new WorldCreationUiState.WorldTypeEntry(new Holder.Reference<>(key, null))));
        state.setWorldType(state.getNormalPresetList().get(0));
        // The stand-in weaves no mixins: the editor here is the one that WorldCreationUiStateMixin adds to
        // getPresetEditor for the mod's presets.
        PresetEditor editor = key.equals(CubeEarthPresetEditor.CUBE_PLANET) ? CubeEarthPresetEditor.INSTANCE
                : key.equals(EarthPresetEditor.EARTH) || key.equals(EarthPresetEditor.CUBE_EARTH)
                ? EarthPresetEditor.INSTANCE : state.getPresetEditor();
        CreateWorldScreen creation = new CreateWorldScreen(state);
        Screen screen = editor.createEditScreen(creation, state.getSettings());
        Minecraft.getInstance().setScreen(screen);
        screen.init(Minecraft.getInstance(), 854, 480);
        EditBox search = (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        screen.mouseClicked(search.getX() + 1, search.getY() + 1, 0);
        place.chars().forEach(c -> screen.charTyped((char) c, 0));
        screen.keyPressed(257, 0, 0);
        Button done = (Button) screen.children().stream()
                .filter(child -> child instanceof Button button && button.getMessage() == CommonComponents.GUI_DONE)
                .findFirst().orElseThrow();
        screen.mouseClicked(done.getX() + 1, done.getY() + 1, 0);
        System.out.println("Customized: typed \"" + place + "\", pressed Enter and Done");
        return state.getSettings().selectedDimensions().overworld();
    }

    /**
     * Where the world's spawn is set once it is created. The stand-in weaves no mixins: for an Earth generator this
     * is what MinecraftServerMixin sets, EarthSpawn.worldSpawn; a cube world spawns on top of its upper face.
     */
    private static BlockPos spawn(ChunkGenerator generator) {
        if (generator instanceof EarthChunkGenerator earth) {
            return EarthSpawn.worldSpawn(earth);
        }
        CubeWorldGenerator cube = (CubeWorldGenerator) generator;
        CubeTerrain.Cell cell = new CubeTerrain.Cell();
        cube.terrain(SEED).cell(CubeFrame.UP, 0, 0, 1, cell);
        return new BlockPos(0, cube.settings().solidHalf() + Math.max(cell.height, cell.water), 0);
    }

    /** Generates the 3 x 3 chunks around the player through the generator's steps, then prints the player's column. */
    private static void generate(ServerLevel level, ServerPlayer player, RegistryAccess registries) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        int px = (int) Math.floor(player.getX()), pz = (int) Math.floor(player.getZ());
        int bottom = Math.floorDiv(player.getBlockY() - HALF_HEIGHT, 16) * 16;
        BiomeManager biomes = new BiomeManager((x, y, z) -> generator.getBiomeSource().getNoiseBiome(x, y, z,
                random.sampler()));
        ChunkAccess centre = null;
        for (int cx = (px >> 4) - 1; cx <= (px >> 4) + 1; cx++) {
            for (int cz = (pz >> 4) - 1; cz <= (pz >> 4) + 1; cz++) {
                ChunkAccess chunk = new ProtoChunk(new ChunkPos(cx, cz), LevelHeightAccessor.create(bottom, 2 * HALF_HEIGHT));
                WorldGenRegion region = new WorldGenRegion(chunk, SEED, registries, biomes);
                StructureManager structures = new StructureManager();
                generator.fillFromNoise(Blender.empty(), random, structures, chunk).join();
                generator.buildSurface(region, structures, random, chunk);
                generator.applyCarvers(region, SEED, random, biomes, structures, chunk, GenerationStep.Carving.AIR);
                generator.applyBiomeDecoration(region, chunk, structures);
                if (cx == px >> 4 && cz == pz >> 4) {
                    centre = chunk;
                }
            }
        }
        int water = Integer.MIN_VALUE, ground = Integer.MIN_VALUE;
        for (int y = bottom + 2 * HALF_HEIGHT - 1; y >= bottom && ground == Integer.MIN_VALUE; y--) {
            BlockState state = centre.getBlockState(new BlockPos(px, y, pz));
            if (state.is(Blocks.WATER)) {
                water = Math.max(water, y);
            } else if (!state.is(Blocks.AIR)) {
                ground = y;
            }
        }
        Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(px >> 2, ground >> 2, pz >> 2, random.sampler());
        System.out.printf("Column at x %d, z %d: ground Y %s, water Y %s, biome %s%n", px, pz,
                ground == Integer.MIN_VALUE ? "none" : ground, water == Integer.MIN_VALUE ? "none" : water,
                biome.unwrapKey().map(ResourceKey::location).map(Object::toString).orElse("?"));
    }
}
