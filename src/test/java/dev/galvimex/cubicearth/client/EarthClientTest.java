/*
 * Drives the Fabric client start-up twice, first without and then with the self-test system
 * property. It checks that the Earth climate follows the client's current level and that tick and
 * render listeners are registered only when a self-test file is named. A second test reads a
 * self-test file directly through EarthSelfTest.fromSystemProperty and inspects the parsed private
 * fields by reflection. Each test clears the property in a finally block, so a later test starts
 * with the self-test off.
 */
package dev.galvimex.cubicearth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.cubicearth.EarthClimate;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.fabric.client.CubicEarthFabricClient;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.Test;

/** The client's start on Fabric (NeoForge's is in its loading test): the client climate and the optional self-test. */
class EarthClientTest {

    /**
     * Builds a client level whose dimension type holder carries the given key and a default
     * DimensionType.
     */
    private static ClientLevel level(ResourceKey<DimensionType> type) {
        return new ClientLevel(new Holder.Reference<>(type, new DimensionType()));
    }

    @Test
    void clientStartMakesTheClimateFollowTheClientsLevelAndAddsSelfTestListenersOnlyWhenAsked() throws Exception {
        Minecraft client = Minecraft.getInstance();
        // With the property cleared, start-up must register no tick or render listener, as the two
        // empty-list checks below assert.
        System.clearProperty(EarthSelfTest.PROPERTY);
        new CubicEarthFabricClient().onInitializeClient();
        assertEquals(List.of(), ClientTickEvents.END_CLIENT_TICK.callbacks());
        assertEquals(List.of(), WorldRenderEvents.END.callbacks());

        // Setting an Earth dimension type as the client's level turns the climate on for this
        // thread.
        client.level = level(EarthClimate.DIMENSION);
        try {
            assertTrue(EarthClimate.active());
            // A one-element array lets the lambda hand back its result. It starts true, so only a
            // real false from the other thread passes, and join makes that write visible here.
            boolean[] elsewhere = {true};
            Thread other = new Thread(() -> elsewhere[0] = EarthClimate.active());
            other.start();
            other.join();
            assertFalse(elsewhere[0]);
            // Switching to the overworld key turns the climate off again on the same thread.
            client.level = level(ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld")));
            assertFalse(EarthClimate.active());
        } finally {
            // Resetting the level keeps the Earth level from leaking into other tests that share
            // the Minecraft instance.
            client.level = null;
        }

        // A minimal self-test file: settings, seed, render distance and one named shot with
        // coordinates.
        Path file = Files.writeString(Files.createTempFile("selftest", ".json"), """
                {"settings": {"scale": 250, "projection": "mercator"}, "seed": 7, "renderDistance": 12,
                 "shots": [{"name": "alps", "latitude": 46.5, "longitude": 8.0}]}""");
        System.setProperty(EarthSelfTest.PROPERTY, file.toString());
        try {
            new CubicEarthFabricClient().onInitializeClient();
            // A count of one for each event shows that this start added a single tick listener and
            // a single render listener, and that the first start left none behind.
            assertEquals(1, ClientTickEvents.END_CLIENT_TICK.callbacks().size());
            assertEquals(1, WorldRenderEvents.END.callbacks().size());
        } finally {
            System.clearProperty(EarthSelfTest.PROPERTY);
        }
    }

    /**
     * Reads a private field of an EarthSelfTest instance by name, so the test can check what was
     * parsed.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = EarthSelfTest.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void selfTestReadsItsFileAndIsOffWithoutOne() throws Exception {
        assertNull(EarthSelfTest.fromSystemProperty());
        // This file starts with a line comment and leaves the settings key unquoted, so the reader
        // must accept lenient JSON. The second shot has only a name and still counts toward the
        // two shots.
        Path file = Files.writeString(Files.createTempFile("selftest", ".json"), """
                // a hand-written shot file
                {settings: {"scale": 250, "projection": "mercator"}, "seed": 7, "renderDistance": 12,
                 "shots": [{"name": "alps", "latitude": 46.5, "longitude": 8.0}, {"name": "home"}]}""");
        System.setProperty(EarthSelfTest.PROPERTY, file.toString());
        try {
            EarthSelfTest test = EarthSelfTest.fromSystemProperty();
            assertNotNull(test);
            EarthSettings settings = (EarthSettings) field(test, "settings");
            assertEquals(250, settings.scale());
            assertEquals("mercator", settings.projection().id());
            assertEquals(7L, field(test, "seed"));
            assertEquals(12, field(test, "renderDistance"));
            assertEquals(2, ((List<?>) field(test, "shots")).size());

            // A shots value that is a number rather than a list makes fromSystemProperty return
            // null instead of throwing.
            Files.writeString(file, "{\"shots\": 3}");
            assertNull(EarthSelfTest.fromSystemProperty());
        } finally {
            System.clearProperty(EarthSelfTest.PROPERTY);
        }
    }
}
