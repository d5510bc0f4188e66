/*
 * Deletes or hand-writes the config file, then clears EarthConfig's cached instance so the next
 * get() loads it from disk as a fresh start would. The first test checks that a missing file
 * yields the defaults plus a template that parses back with no missing keys. It also checks that
 * template() and parse() round-trip changed values. The second test checks that wrong or missing
 * keys fall back to defaults and that the file is rewritten in full.
 */
package dev.galvimex.cubicearth.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The config file: template on first use, round trip, defaults for missing keys, tile URL check. */
class EarthConfigTest {

    /**
     * Resolved against the working directory, the same place the file is read from after reload.
     */
    private static final Path FILE = Path.of("config", EarthConfig.FILE_NAME);

    /** Forgets the loaded config, as a fresh start of the game would. */
    private static EarthConfig reload() throws Exception {
        // Setting the static field to null drops the cached config, so get() has to read the file
        // again.
        Field instance = EarthConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return EarthConfig.get();
    }

    @Test
    void firstStartWritesTheTemplateThatReadsBack() throws Exception {
        Files.deleteIfExists(FILE);
        assertEquals(EarthConfig.DEFAULT, reload());
        String text = Files.readString(FILE);
        assertTrue(text.contains("// Realistic Earth configuration."));
        EarthConfig.ParseResult parsed = EarthConfig.parse(text);
        assertEquals(EarthConfig.DEFAULT, parsed.config());
        assertFalse(parsed.hadMissingKeys());

        // Changes two template values by plain text replacement, so the exact template text of
        // those two lines matters here.
        EarthConfig changed = EarthConfig.parse(text.replace("\"collage\": \"\"", "\"collage\": \"alps\"")
                .replace("\"collageFace\": 0.0", "\"collageFace\": 12.5")).config();
        EarthConfig back = EarthConfig.parse(EarthConfig.template(changed)).config();
        assertEquals("alps", back.defaultWorld().collage());
        assertEquals(12.5, back.defaultWorld().collageFace());
        assertEquals(changed, back);
    }

    @Test
    void missingOrMistypedKeysTakeDefaultsAndTheFileIsRewritten() throws Exception {
        Files.createDirectories(FILE.getParent());
        // maxDetail has the wrong type and the elevation URL uses plain http. Both are replaced by
        // defaults, while the scale of 40 is kept.
        Files.writeString(FILE, """
                // hand-written
                { "maxDetail": "twelve", "data": { "elevationUrl": "http://127.0.0.1/e/{z}/{x}.png" },
                  "defaultWorld": { "scale": 40 } }
                """);
        EarthConfig config = reload();
        assertEquals(EarthConfig.DEFAULT.maxDetail(), config.maxDetail());
        assertEquals(EarthConfig.DEFAULT_ELEVATION_URL, config.data().elevationUrl());
        assertEquals(40.0, config.defaultWorld().scale());
        // Loading rewrote the file, which now parses with no missing keys into the same config.
        EarthConfig.ParseResult rewritten = EarthConfig.parse(Files.readString(FILE));
        assertFalse(rewritten.hadMissingKeys());
        assertEquals(config, rewritten.config());
    }
}
