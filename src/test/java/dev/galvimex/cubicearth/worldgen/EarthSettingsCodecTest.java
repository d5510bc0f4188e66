/*
 * Checks the codec that saves Earth world settings, and the generators and biome sources that
 * carry them. Settings are encoded to Gson JSON through JsonOps, parsed back and must come back
 * equal. Keys missing from the JSON are filled from EarthConfig's default world, though a save
 * that names a scale is treated as an older world. An unknown projection must fail with its name
 * in the message. Generators and biome sources are decoded from text, then encoded, decoded and
 * encoded again, and both the values and the JSON must match.
 */
package dev.galvimex.cubicearth.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.geo.ProjectionType;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

/** Saved world settings: what a world writes it reads back, and what it lacks comes from the config. */
class EarthSettingsCodecTest {

    private static EarthSettings read(String json) {
        // Reading this static field makes TestGame initialise before the codec runs; the value
        // itself is not used.
        TestGame.OPS.getClass();
        return EarthSettingsCodec.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void everyKeyIsWrittenAndReadBack() {
        EarthSettings settings = EarthSettings.DEFAULT.withScale(250).withProjection(ProjectionType.SINUSOIDAL)
                .withSpawn(51.5, -0.12).withWrapAround(false).withMountains(1.5)
                .withShape(new EarthSettings.Shape(EarthSettings.Shape.Kind.CUBE, 120, 0.3, 0.25)).sanitized();
        JsonObject json = EarthSettingsCodec.CODEC.encodeStart(JsonOps.INSTANCE, settings).getOrThrow().getAsJsonObject();
        // The count fixes the set of written keys, so adding a key to the codec or dropping one
        // from it fails here.
        assertEquals(24, json.size());
        assertEquals("sinusoidal", json.get("projection").getAsString());
        assertEquals("cube", json.get("shape").getAsString());
        // Going through the JSON text also checks that the values survive being printed and parsed
        // by Gson.
        assertEquals(settings, read(json.toString()));
    }

    @Test
    void absentKeysComeFromTheConfigAsResolveSays() {
        EarthSettings defaults = EarthConfig.get().defaultWorld();
        // An empty object takes every value from the config, in sanitized form.
        assertEquals(defaults.sanitized(), read("{}"));

        // a world that names its scale predates the later keys: no wrap, plain mountains; its own origin, no spawn
        EarthSettings old = read("{\"scale\": 50, \"origin\": {\"latitude\": 10, \"longitude\": 20}}");
        assertFalse(old.wrapAround());
        assertEquals(1.0, old.mountains());
        // A NaN latitude is how a missing spawn is held.
        assertTrue(Double.isNaN(old.spawnLatitude()));
        // Keys outside that old-world rule still come from the config.
        assertEquals(defaults.detail(), old.detail());
    }

    @Test
    void anUnknownProjectionIsADecodeError() {
        DataResult<EarthSettings> result = EarthSettingsCodec.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"projection\": \"conic\"}"));
        // An unknown name is an error rather than a fall back to a default, and the message names
        // it.
        assertTrue(result.error().isPresent());
        assertTrue(result.error().get().message().contains("conic"));
    }

    /**
     * The settings function picks what to compare, since only the extracted values are checked for
     * equality, never the decoded objects themselves.
     */
    private static <T> void roundTrips(MapCodec<T> codec, String json, Function<T, Object> settings) {
        T decoded = TestGame.decode(codec, json);
        JsonElement encoded = codec.codec().encodeStart(TestGame.OPS, decoded).getOrThrow();
        T again = codec.codec().parse(TestGame.OPS, encoded).getOrThrow();
        assertEquals(settings.apply(decoded), settings.apply(again));
        // A second encoding must give the same JSON as the first, so the encoded form is stable
        // after one decode.
        assertEquals(encoded, codec.codec().encodeStart(TestGame.OPS, again).getOrThrow());
    }

    @Test
    void eachGeneratorAndBiomeSourceRoundTrips() {
        String earth = "{\"scale\": 500, \"origin\": {\"latitude\": 35.68, \"longitude\": 139.69},"
                + " \"spawn\": {\"latitude\": 35.0, \"longitude\": 139.0}}";
        roundTrips(EarthChunkGenerator.CODEC, "{\"settings\": " + earth + ", \"surface\": \"minecraft:overworld\"}",
                EarthChunkGenerator::settings);
        roundTrips(EarthBiomeSource.CODEC, "{\"settings\": " + earth + "}", EarthBiomeSource::settings);
        roundTrips(CubeEarthBiomeSource.CODEC, "{\"settings\": " + earth + "}", CubeEarthBiomeSource::settings);
        // The cube generator nests the Earth settings under earth, beside its own settings. Its
        // four parts are compared through their joined string forms.
        roundTrips(CubeEarthGenerator.CODEC, """
                {"settings": {"size": 2048, "fillPercent": 60, "gravity": "centre", "gravityCylinderPercent": 40,
                  "caves": false, "trees": true, "edgePercent": 4}, "earth": %s, "coverage": 300, "rotation": 15}"""
                .formatted(earth), generator -> generator.settings() + " " + generator.earth() + " "
                + generator.coverage() + " " + generator.rotation());
    }
}
