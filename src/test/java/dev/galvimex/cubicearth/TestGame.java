package dev.galvimex.cubicearth;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.fabric.CubicEarthFabric;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import dev.galvimex.cubicearth.worldgen.EarthData;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.Main;

/**
 * The game as the tests start it: the mod loaded once through its Fabric entry point, a config whose
 * tile URLs point at one static tile server on 127.0.0.1 for the whole run, and the registries a
 * world's generator decodes against, as the stand-in launcher builds them.
 */
public final class TestGame {

    /** The tiles every game-side test reads; tests add their own before asking for a place. */
    public static final TestTiles TILES;
    public static final RegistryAccess REGISTRIES;
    public static final RegistryOps<JsonElement> OPS;

    static {
        try {
            TILES = new TestTiles(Files.createTempDirectory("cubicearth-tiles"));
            String config = EarthConfig.template(EarthConfig.DEFAULT)
                    .replace(EarthConfig.DEFAULT_ELEVATION_URL, TILES.url(TileLayer.ELEVATION))
                    .replace(EarthConfig.DEFAULT_WATER_URL, TILES.url(TileLayer.WATER))
                    .replace(EarthConfig.DEFAULT_TREE_COVER_URL, TILES.url(TileLayer.TREES))
                    .replace("\"cacheDirectory\": \"\"", "\"cacheDirectory\": \""
                            + Files.createTempDirectory("cubicearth-cache").toString().replace("\\", "/") + "\"");
            Path file = Path.of("config", EarthConfig.FILE_NAME);
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
            Field instance = EarthConfig.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        new CubicEarthFabric().onInitialize();
        EarthData.tiles();

        REGISTRIES = Main.registries();
        OPS = RegistryOps.create(JsonOps.INSTANCE, REGISTRIES);
    }

    private TestGame() {
    }

    /** An Earth generator decoded from the given settings object, as a saved world's overworld is. */
    public static EarthChunkGenerator earth(String settings) {
        return decode(EarthChunkGenerator.CODEC, "{\"settings\": " + settings + ", \"surface\": \"minecraft:overworld\"}");
    }

    /** Decodes JSON through a codec as a saved world's generator or biome source is. */
    public static <T> T decode(MapCodec<T> codec, String json) {
        return codec.codec().parse(OPS, JsonParser.parseString(json)).getOrThrow();
    }
}
