/*
 * Reads the mod's own resources the way the game and the mixin loader do. Each world preset file
 * is decoded through the codec registered under its generator type and checked against the
 * generator kind its editor expects. The preset tag must list the presets in a fixed order. The
 * mixin config is cross-checked against the compiled mixin classes: each class's @Mixin target is
 * read from its bytes with ASM to confirm it sits on the right side, common or client.
 */
package dev.galvimex.cubicearth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;
import dev.galvimex.cubicearth.client.CubeEarthPresetEditor;
import dev.galvimex.cubicearth.client.EarthPresetEditor;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** What the loaders and the game read from the mod's resources: the world presets and the mixin config. */
class ModResourcesTest {

    /**
     * Loads a classpath resource as a JSON object, failing with the resource's name when it is
     * absent.
     */
    private static JsonObject read(String resource) throws IOException {
        try (InputStream in = ModResourcesTest.class.getResourceAsStream(resource)) {
            assertNotNull(in, resource);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The preset's overworld generator, decoded through the codec that the mod registered under its type. */
    private static ChunkGenerator overworld(ResourceKey<WorldPreset> preset) throws IOException {
        // The preset's id path names its JSON file, so a preset key and its file name must match.
        ResourceLocation id = preset.location();
        JsonObject overworld = read("/data/cubicearth/worldgen/world_preset/" + id.getPath() + ".json")
                .getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld");
        // Every preset's overworld must use the mod's dimension type.
        assertEquals(EarthClimate.DIMENSION.location().toString(), overworld.get("type").getAsString());
        JsonObject generator = overworld.getAsJsonObject("generator");
        // The generator's "type" string selects the codec from the chunk generator registry, so
        // the type must already be registered by the mod.
        MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.get(
                ResourceLocation.parse(generator.get("type").getAsString()));
        return TestGame.decode(codec, generator.toString());
    }

    @Test
    void eachPresetDecodesIntoTheGeneratorItsEditorExpectsAndIsListed() throws IOException {
        // Touching TestGame runs its static setup, which loads the mod and its registrations
        // before the registry lookup in overworld needs them.
        TestGame.OPS.getClass();
        EarthChunkGenerator earth = assertInstanceOf(EarthChunkGenerator.class, overworld(EarthPresetEditor.EARTH));
        assertEquals(EarthSettings.Shape.Kind.GLOBE, earth.settings().shape().kind());
        EarthChunkGenerator cube = assertInstanceOf(EarthChunkGenerator.class, overworld(EarthPresetEditor.CUBE_EARTH));
        assertTrue(cube.settings().shape().isCube());
        // The cube planet preset decodes to a different generator class from the two Earth
        // presets.
        assertInstanceOf(CubeEarthGenerator.class, overworld(CubeEarthPresetEditor.CUBE_PLANET));

        List<String> listed = new ArrayList<>();
        read("/data/minecraft/tags/worldgen/world_preset/normal.json").getAsJsonArray("values")
                .forEach(value -> listed.add(value.getAsString()));
        // List equality checks order too, so the presets must appear in the tag exactly in this
        // sequence.
        assertEquals(List.of("cubicearth:earth", "cubicearth:cube_earth", "cubicearth:cube_planet"), listed);
    }

    /** The class the mixin named {@code name} targets, after checking that it exists and carries {@code @Mixin}. */
    private static String target(String name) throws IOException {
        // With SKIP_CODE only the class structure and annotations are read, which is all the
        // target lookup needs.
        ClassNode node = new ClassNode();
        try (InputStream in = ModResourcesTest.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
            assertNotNull(in, name);
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        // The code looks for @Mixin among the invisible annotations, and a class without it fails
        // the test with its name.
        AnnotationNode mixin = node.invisibleAnnotations.stream()
                .filter(annotation -> annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"))
                .findFirst().orElseThrow(() -> new AssertionError(name + " carries no @Mixin"));
        // @Mixin(Target.class) holds types, @Mixin(targets = "...") names
        Object first = ((List<?>) mixin.values.get(1)).get(0);
        // A class literal target arrives as an ASM Type, while a name target arrives as an
        // internal name with slashes turned into dots here.
        return first instanceof Type type ? type.getClassName() : first.toString().replace('/', '.');
    }

    @Test
    void mixinConfigNamesMixinsEachOnItsSide() throws IOException {
        JsonObject config = read("/cubicearth.mixins.json");
        String pack = config.get("package").getAsString();
        // The package is fixed because every entry name below is resolved against it.
        assertEquals("dev.galvimex.cubicearth.mixin", pack);
        for (JsonElement common : config.getAsJsonArray("mixins")) {
            String target = target(pack + "." + common.getAsString());
            // A common mixin must not target a client class, since common mixins also load on a
            // dedicated server.
            assertTrue(!target.startsWith("net.minecraft.client."), common + " targets the client's " + target);
        }
        for (JsonElement client : config.getAsJsonArray("client")) {
            assertTrue(target(pack + "." + client.getAsString()).startsWith("net.minecraft.client."), client.toString());
        }
        // The total number of mixins is pinned, so adding or removing a mixin means updating this
        // count.
        assertEquals(11, config.getAsJsonArray("mixins").size() + config.getAsJsonArray("client").size());
    }
}
