/*
 * Loads, checks, caches and writes back the global mod settings kept in one commented JSON file in
 * the platform config folder. The first call to get() builds the single shared instance through
 * load(). load() either writes a fresh template made by template() or parses the existing file
 * with parse(), whose Missing helper substitutes a default for every absent or wrongly typed key
 * and records that it did so. When any key was missing, the parsed result is written straight
 * back, so the file lists every option. saveDefaultWorld() swaps the shared instance and rewrites
 * the file the same way, and every write stages its text in a sibling temporary file before moving
 * it over the real one.
 */
package dev.galvimex.cubicearth.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import dev.galvimex.bettercubicchunks.platform.Services;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.geo.ProjectionType;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything in {@code config/cubicearth.json} that does not belong to a single world: where tiles
 * come from and how they are cached, how much memory they may use, and the settings a new Earth
 * world starts with. The world creation screen edits the same {@link #defaultWorld()}.
 *
 * <p>Written as a commented template when the file is missing and loaded lazily by {@link #get()},
 * which falls back to the defaults, so callers never have to check for null.
 */
public record EarthConfig(
        Data data,
        Memory memory,
        int maxDetail,
        EarthSettings defaultWorld,
        boolean distantCurvature,
        boolean debugCoordinates,
        boolean debugLogging) {

    /**
     * Name of the file resolved inside the platform config folder by both load() and
     * saveDefaultWorld().
     */
    public static final String FILE_NAME = "cubicearth.json";
    private static final Logger LOGGER = LoggerFactory.getLogger("Realistic Earth");
    /**
     * Each default tile URL contains the {z}, {x} and {y} placeholders that url() demands, so a
     * parsed URL lacking one can fall back to these.
     */
    public static final String DEFAULT_ELEVATION_URL =
            "https://s3.amazonaws.com/elevation-tiles-prod/terrarium/{z}/{x}/{y}.png";
    public static final String DEFAULT_WATER_URL =
            "https://storage.googleapis.com/global-surface-water/tiles2021/occurrence/{z}/{x}/{y}.png";
    public static final String DEFAULT_TREE_COVER_URL =
            "https://storage.googleapis.com/earthenginepartners-hansen/tiles/gfc_v1.4/tree_alpha/{z}/{x}/{y}.png";

    /** Where tiles are downloaded from and kept. */
    public record Data(
            String elevationUrl,
            String waterUrl,
            String treeCoverUrl,
            /** Tile folder; empty means {@code <game folder>/cubicearth/tiles}. */
            String cacheDirectory,
            /** Older tiles are deleted once the folder exceeds this; {@code 0} never deletes. */
            int maxCacheSizeMB,
            /** Never download; only previously cached tiles can generate. */
            boolean offline,
            /** Downloads per layer. */
            int downloadThreads,
            /** Per download. */
            int timeoutSeconds) {

        /**
         * Serves both as part of the starting config and as the fallback for each key of the
         * "data" section in parse(); the empty cacheDirectory makes cacheDirectory() derive the
         * folder from the game folder.
         */
        public static final Data DEFAULT = new Data(
                DEFAULT_ELEVATION_URL, DEFAULT_WATER_URL, DEFAULT_TREE_COVER_URL,
                "", 4096, false, 6, 20);

        /**
         * Builds a fresh mutable EnumMap on every call, so a caller may change it without touching
         * the record; iteration follows the declaration order of TileLayer.
         */
        public Map<TileLayer, String> urls() {
            Map<TileLayer, String> urls = new EnumMap<>(TileLayer.class);
            urls.put(TileLayer.ELEVATION, elevationUrl);
            urls.put(TileLayer.WATER, waterUrl);
            urls.put(TileLayer.TREES, treeCoverUrl);
            return urls;
        }
    }

    /** Number of decoded tiles of each kind kept in memory. */
    public record Memory(int elevationTiles, int overlayTiles, int terrainTiles) {
        /**
         * Fallback counts for the "memory" section; parse() clamps whatever the file gives to 16
         * through 8192.
         */
        public static final Memory DEFAULT = new Memory(160, 320, 96);
    }

    /**
     * Used when there is no platform config folder, when the file is first created, and when
     * reading it fails; its fields are also the fallbacks for the top-level keys in parse().
     */
    public static final EarthConfig DEFAULT = new EarthConfig(
            Data.DEFAULT, Memory.DEFAULT, EarthSettings.DEFAULT_MAX_ZOOM, EarthSettings.DEFAULT, true, true, false);

    /**
     * Null until the first get(); volatile so a thread that sees a non-null reference also sees
     * the fully built record, which the double-checked locking in get() relies on.
     */
    private static volatile EarthConfig instance;

    /**
     * The unsynchronized read serves every call after the first, and the second read inside the
     * lock stops two threads that both saw null from loading the file twice. Copying the field
     * into a local once means the method returns exactly what it checked, even if saveDefaultWorld
     * replaces the instance in between.
     */
    public static EarthConfig get() {
        EarthConfig current = instance;
        if (current == null) {
            // This is the class monitor, the same lock the static synchronized saveDefaultWorld
            // holds, so a first load and a save never interleave.
            synchronized (EarthConfig.class) {
                current = instance;
                if (current == null) {
                    instance = current = load();
                }
            }
        }
        return current;
    }

    /**
     * Any failure of the platform lookup, errors included, becomes null, so load() and
     * cacheDirectory() can still run outside the game and fall back to defaults.
     */
    private static Path configDirectory() {
        try {
            return Services.PLATFORM.getConfigDirectory();
        } catch (Throwable t) {
            return null; // no platform services available
        }
    }

    /** Where tiles live: the configured folder, or {@code cubicearth/tiles} next to the game files. */
    public Path cacheDirectory() {
        // isBlank also treats a value of only spaces as unset.
        if (!data.cacheDirectory().isBlank()) {
            return Path.of(data.cacheDirectory());
        }
        // The game folder is taken as the absolute parent of the config folder, so a config folder
        // of /game/config gives /game/cubicearth/tiles; with no config folder, or one without a
        // parent, the path is resolved against the working directory.
        Path config = configDirectory();
        Path game = config != null && config.toAbsolutePath().getParent() != null
                ? config.toAbsolutePath().getParent() : Path.of(".");
        return game.resolve("cubicearth").resolve("tiles");
    }

    /**
     * Never throws: any I/O or runtime failure while reading, parsing or rewriting is logged and
     * yields DEFAULT. Without a config folder nothing is read or written at all.
     */
    private static EarthConfig load() {
        Path dir = configDirectory();
        if (dir == null) {
            return DEFAULT;
        }
        Path file = dir.resolve(FILE_NAME);
        try {
            // On a first run the template is written from DEFAULT, and DEFAULT is returned without
            // reading the file back.
            if (!Files.exists(file)) {
                // Does nothing if the folder exists, and otherwise lets write() create its
                // temporary file in a config folder that is not there yet.
                Files.createDirectories(dir);
                write(file, DEFAULT);
                LOGGER.info("Wrote default config to {}", file);
                return DEFAULT;
            }
            // The whole file is read as UTF-8, the same charset write() uses.
            ParseResult result = parse(Files.readString(file, StandardCharsets.UTF_8));
            // Only absent or wrongly typed keys set this flag. A value that parse() clamps or
            // replaces, such as an out-of-range thread count or a URL without placeholders, does
            // not set it, so such a value alone never causes a rewrite.
            if (result.hadMissingKeys()) {
                // Fill in the keys the file lacks and rewrite it so the template shows every option.
                write(file, result.config());
                LOGGER.info("Config {} was missing keys; rewrote it with defaults filled in", file);
            }
            return result.config();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read {}; using defaults. Fix or delete the file to silence this.", file, e);
            return DEFAULT;
        }
    }

    /** Adopt the world creation screen's choices, and rewrite the file. */
    public static synchronized void saveDefaultWorld(EarthSettings settings) {
        // get() may have to load the file first; the class lock is already held here, and because
        // it is reentrant that load can run.
        EarthConfig current = get();
        // terrainSmoothing stays as the current config has it.
        EarthSettings world = settings
                .withTerrainSmoothing(current.defaultWorld.terrainSmoothing())
                .sanitized();
        // Every field except defaultWorld is copied from the current config, so tile sources,
        // memory limits and flags survive the save unchanged.
        EarthConfig updated = new EarthConfig(current.data, current.memory, current.maxDetail,
                world, current.distantCurvature, current.debugCoordinates, current.debugLogging);
        // The new instance is published before the write, so later get() calls see the new
        // defaults even if writing the file fails below.
        instance = updated;
        // Without a config folder the change is kept only in memory.
        Path dir = configDirectory();
        if (dir != null) {
            try {
                write(dir.resolve(FILE_NAME), updated);
            } catch (IOException e) {
                // A failed save is only logged; the caller receives no exception.
                LOGGER.error("Could not save {}", FILE_NAME, e);
            }
        }
    }

    /**
     * Writes the complete template to a sibling named after the target plus ".tmp" and then moves
     * it over the target, so the target is only ever replaced by finished text. A crash midway
     * leaves at most the temporary file behind.
     */
    private static void write(Path file, EarthConfig config) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // The text is written in UTF-8, the charset load() reads with.
        Files.writeString(tmp, template(config), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailed) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The result of reading a file: the config, and whether any key had to fall back to a default. */
    public record ParseResult(EarthConfig config, boolean hadMissingKeys) {}

    /** Parses the template format. Throws on malformed JSON; unknown keys are ignored. */
    public static ParseResult parse(String text) {
        // Works on the text alone, with no file access and no shared state; deciding what to do
        // about hadMissingKeys is left to the caller.
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true); // JSONC comments
        JsonElement root = JsonParser.parseReader(reader);
        // A document whose root is an array or a bare value is rejected here, and load() answers
        // that with DEFAULT.
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("Config root must be a JSON object");
        }
        JsonObject o = root.getAsJsonObject();
        // One Missing instance serves every lookup below, so its flag ends up true if even one key
        // anywhere had to fall back.
        Missing missing = new Missing();
        // An absent or non-object "data" section yields an empty object, so each key below then
        // falls back to its own default and the whole section is restored on rewrite.
        JsonObject dataObject = missing.object(o, "data");
        // Each URL is looked up first and then checked by url(), so a present string without all
        // three placeholders is swapped for the default without marking the file as missing keys.
        // The integers are clamped, for example a downloadThreads of 0 becomes 1 and 64 becomes
        // 32.
        Data data = new Data(
                url(missing.string(dataObject, "elevationUrl", Data.DEFAULT.elevationUrl()),
                        Data.DEFAULT.elevationUrl()),
                url(missing.string(dataObject, "waterUrl", Data.DEFAULT.waterUrl()),
                        Data.DEFAULT.waterUrl()),
                url(missing.string(dataObject, "treeCoverUrl", Data.DEFAULT.treeCoverUrl()),
                        Data.DEFAULT.treeCoverUrl()),
                missing.string(dataObject, "cacheDirectory", Data.DEFAULT.cacheDirectory()),
                clamp(missing.integer(dataObject, "maxCacheSizeMB", Data.DEFAULT.maxCacheSizeMB()), 0, 1_000_000),
                missing.bool(dataObject, "offline", Data.DEFAULT.offline()),
                clamp(missing.integer(dataObject, "downloadThreads", Data.DEFAULT.downloadThreads()), 1, 32),
                clamp(missing.integer(dataObject, "timeoutSeconds", Data.DEFAULT.timeoutSeconds()), 3, 300));
        JsonObject memoryObject = missing.object(o, "memory");
        Memory memory = new Memory(
                clamp(missing.integer(memoryObject, "elevationTiles", Memory.DEFAULT.elevationTiles()), 16, 8192),
                clamp(missing.integer(memoryObject, "overlayTiles", Memory.DEFAULT.overlayTiles()), 16, 8192),
                clamp(missing.integer(memoryObject, "terrainTiles", Memory.DEFAULT.terrainTiles()), 16, 8192));
        // Held to 0 through 15, so for example 20 is read as 15.
        int maxDetail = clamp(missing.integer(o, "maxDetail", DEFAULT.maxDetail()), 0, 15);
        JsonObject w = missing.object(o, "defaultWorld");
        // Fallbacks for the defaultWorld section come from EarthSettings.DEFAULT, not from the
        // config currently in use.
        EarthSettings d = EarthSettings.DEFAULT;
        ProjectionType projection;
        // An unknown id is only logged and replaced by the default projection. The key was
        // present, so the file is not marked as missing keys because of it.
        try {
            projection = ProjectionType.byId(missing.string(w, "projection", d.projection().id()));
        } catch (IllegalArgumentException e) {
            LOGGER.warn("{}; using {}", e.getMessage(), d.projection().id());
            projection = d.projection();
        }
        EarthSettings.Shape.Kind shapeKind;
        // An unrecognised shape id gets the same treatment as the projection: logged and replaced
        // by the default kind.
        try {
            shapeKind = EarthSettings.Shape.Kind.byId(missing.string(w, "shape", d.shape().kind().id()));
        } catch (IllegalArgumentException e) {
            LOGGER.warn("{}; using {}", e.getMessage(), d.shape().kind().id());
            shapeKind = d.shape().kind();
        }
        // The file holds the cube shape as four flat keys beside the others; they are regrouped
        // into one Shape here.
        EarthSettings.Shape shape = new EarthSettings.Shape(shapeKind,
                missing.number(w, "cubeCoverage", d.shape().coverage()),
                missing.number(w, "cubeRounding", d.shape().rounding()),
                missing.number(w, "cubeTurn", d.shape().turn()));
        // The fallback is a literal true rather than a value from the defaults, so an absent key
        // means spawning at the origin.
        boolean spawnAtOrigin = missing.bool(w, "spawnAtOrigin", true);
        // Both spawn coordinates fall back to the origin, and they are read even when
        // spawnAtOrigin is true, so a missing one still counts as missing.
        double spawnLatitude = missing.number(w, "spawnLatitude", d.originLatitude());
        double spawnLongitude = missing.number(w, "spawnLongitude", d.originLongitude());
        // Arguments follow the order of the EarthSettings constructor. With spawnAtOrigin true,
        // NaN is passed for both spawn coordinates, and the finished settings go through
        // sanitized() before they are stored.
        EarthSettings defaultWorld = new EarthSettings(
                missing.number(w, "scale", d.scale()),
                missing.number(w, "verticalExaggeration", d.verticalExaggeration()),
                projection,
                missing.number(w, "originLatitude", d.originLatitude()),
                missing.number(w, "originLongitude", d.originLongitude()),
                spawnAtOrigin ? Double.NaN : spawnLatitude,
                spawnAtOrigin ? Double.NaN : spawnLongitude,
                missing.integer(w, "seaLevel", d.seaLevel()),
                missing.integer(w, "maxOceanDepth", d.maxOceanDepth()),
                missing.bool(w, "inlandWater", d.inlandWater()),
                missing.integer(w, "waterThreshold", d.waterThreshold()),
                missing.bool(w, "treeCover", d.treeCover()),
                missing.bool(w, "caves", d.caves()),
                missing.number(w, "terrainRoughness", d.terrainRoughness()),
                missing.number(w, "temperatureOffset", d.temperatureOffset()),
                missing.number(w, "precipitationFactor", d.precipitationFactor()),
                missing.integer(w, "detail", d.detail()),
                missing.bool(w, "wrapAround", d.wrapAround()),
                missing.number(w, "terrainSmoothing", d.terrainSmoothing()),
                missing.number(w, "mountains", d.mountains()),
                shape,
                missing.string(w, "collage", d.collage()),
                missing.number(w, "collageFace", d.collageFace()))
                .sanitized();
        boolean distantCurvature = missing.bool(o, "distantCurvature", DEFAULT.distantCurvature());
        boolean debugCoordinates = missing.bool(o, "debugCoordinates", DEFAULT.debugCoordinates());
        boolean debugLogging = missing.bool(o, "debugLogging", DEFAULT.debugLogging());
        // missing.any covers every lookup above, since all of them have run by this point.
        return new ParseResult(new EarthConfig(data, memory, maxDetail, defaultWorld,
                distantCurvature, debugCoordinates, debugLogging), missing.any);
    }

    /** Tolerant reader: every value has a fallback, and whether any had to use one is tracked. */
    private static final class Missing {
        /**
         * Starts false and is only ever set to true, by a lookup whose key is absent or holds the
         * wrong JSON type.
         */
        boolean any;

        /**
         * A present key whose value is not an object, such as "data": 5, counts as missing just
         * like an absent key. The empty object returned makes every lookup inside it fall back as
         * well.
         */
        JsonObject object(JsonObject parent, String key) {
            JsonElement e = parent.get(key);
            if (e != null && e.isJsonObject()) {
                return e.getAsJsonObject();
            }
            any = true;
            return new JsonObject();
        }

        String string(JsonObject o, String key, String fallback) {
            JsonElement e = o.get(key);
            // Any primitive is accepted and turned into text, so a number where a string belongs
            // is read as its text form, for example 5 as "5"; JSON null is not a primitive and
            // falls back.
            if (e != null && e.isJsonPrimitive()) {
                return e.getAsString();
            }
            any = true;
            return fallback;
        }

        int integer(JsonObject o, String key, int fallback) {
            JsonElement e = o.get(key);
            // A number written as a string, such as "6", is not accepted and falls back to the
            // default.
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                return e.getAsInt();
            }
            any = true;
            return fallback;
        }

        double number(JsonObject o, String key, double fallback) {
            JsonElement e = o.get(key);
            // Whole numbers are accepted as well, so 10 reads as 10.0.
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                return e.getAsDouble();
            }
            any = true;
            return fallback;
        }

        boolean bool(JsonObject o, String key, boolean fallback) {
            JsonElement e = o.get(key);
            // Only real JSON booleans count; "true" in quotes falls back.
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
                return e.getAsBoolean();
            }
            any = true;
            return fallback;
        }
    }

    /** Falls back to the default URL, rather than failing, when a placeholder is missing. */
    private static String url(String value, String fallback) {
        // All three placeholders must appear somewhere in the value, in any order. A URL ending in
        // /{z}/{x}.png lacks {y}, so it is replaced by the fallback.
        if (value.contains("{z}") && value.contains("{x}") && value.contains("{y}")) {
            return value;
        }
        LOGGER.warn("Tile URL '{}' must contain {{z}}, {{x}} and {{y}}; using the default", value);
        return fallback;
    }

    /**
     * Bounds are inclusive and assume min is not above max; for example clamp(3000000, 0, 1000000)
     * gives 1000000.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Produces the whole file, comments included, by filling the text block's placeholders in
     * order from the formatted() arguments. Any change to the keys must therefore keep that
     * argument list in the same order and count. A literal percent sign added to the comment text
     * has to be written as %% to get past the formatter. spawnAtOrigin is written as the negation
     * of hasCustomSpawn().
     */
    public static String template(EarthConfig c) {
        EarthSettings w = c.defaultWorld();
        return """
                // Realistic Earth configuration.
                // Comments are allowed in this file. Delete a key to restore its default.
                // Nothing here changes a world that already exists; a world keeps the settings it was created with.
                {
                  "data": {
                    // Where map tiles are downloaded from. {z}, {x} and {y} are replaced by the tile address.
                    // The defaults are public data sets that need no account:
                    //   elevation  : Terrain Tiles (Mapzen), AWS Open Data
                    //   water      : JRC Global Surface Water (European Commission / Google)
                    //   tree cover : Global Forest Change (Hansen / UMD / Google)
                    "elevationUrl": "%s",
                    "waterUrl": "%s",
                    "treeCoverUrl": "%s",

                    // Folder the downloaded tiles are kept in, shared by all worlds. Empty: <game folder>/cubicearth/tiles.
                    "cacheDirectory": "%s",

                    // The oldest tiles are deleted once the folder grows beyond this. 0 = never delete.
                    "maxCacheSizeMB": %d,

                    // true: never download; only places whose tiles are already in the cache can generate.
                    "offline": %b,

                    // Tiles of each kind (elevation, water, tree cover) downloaded at the same time, and how long to
                    // wait for a server before giving up.
                    "downloadThreads": %d,
                    "timeoutSeconds": %d
                  },

                  // Decoded tiles kept in memory. An elevation tile is 260 KB, an overlay (water, trees) tile 65 KB
                  // and an analysed terrain tile up to 700 KB.
                  "memory": {
                    "elevationTiles": %d,
                    "overlayTiles": %d,
                    "terrainTiles": %d
                  },

                  // Sharpest elevation zoom level a world picks when its own "detail" is automatic (-1).
                  // 14 is about 10 m per pixel, which is as fine as most of the planet is surveyed. Up to 15.
                  "maxDetail": %d,

                  // The settings a new Earth world starts with. The world creation screen edits the same values;
                  // a dedicated server (level-type=cubicearth:earth) uses exactly these.
                  "defaultWorld": {
                    // Metres of the real world per block. 1 = life size, 10 = one block is ten metres, and so on.
                    "scale": %s,

                    // How much taller terrain is than its true proportions. 0 = automatic (the cube root of
                    // the scale, so mountains stay impressive on small maps); 1 = true proportions.
                    "verticalExaggeration": %s,

                    // How the globe is flattened:
                    //   azimuthal_equidistant : true distances and directions from the origin (best near real scale)
                    //   lambert_azimuthal     : true areas, nearly true shapes around the origin
                    //   stereographic         : true shapes everywhere (every coast and mountain looks as it does
                    //                           on the globe), sizes growing slowly away from the origin
                    //   equirectangular       : the plain latitude/longitude grid, north always up
                    //   mercator              : the web map look, north always up
                    //   sinusoidal, equal_earth : equal-area world maps
                    "projection": "%s",

                    // The place that sits at block 0, 0.
                    "originLatitude": %s,
                    "originLongitude": %s,

                    // Where players first appear. With spawnAtOrigin the two values below are ignored.
                    "spawnAtOrigin": %b,
                    "spawnLatitude": %s,
                    "spawnLongitude": %s,

                    // The Y of the first air block above the sea (vanilla: 63).
                    "seaLevel": %d,

                    // Deepest the sea floor may lie below sea level, in blocks. 0 = real depths.
                    "maxOceanDepth": %d,

                    // Rivers and lakes. Without them only the sea is water.
                    "inlandWater": %b,

                    // A place is water if it was water at least this much of the time (percent, 1984-2021).
                    "waterThreshold": %d,

                    // Forests grow where the real ones are. Without it they follow the climate alone.
                    "treeCover": %b,

                    // Caves and ravines.
                    "caves": %b,

                    // Small-scale unevenness added to the (very smooth) elevation data, in blocks. 0 = none.
                    "terrainRoughness": %s,

                    // Degrees C added to the real climate, and a multiplier on the real precipitation.
                    "temperatureOffset": %s,
                    "precipitationFactor": %s,

                    // Zoom level of the elevation data. -1 = chosen from the scale (recommended).
                    "detail": %d,

                    // The world goes round: go far enough east and you arrive from the west, at everything
                    // you left there. Only the equirectangular and mercator maps can (their left and right
                    // edges are straight lines that fit each other), and only where the world is large
                    // enough to hold the whole turn. North and south the world still ends at the poles.
                    "wrapAround": %b,

                    // On a small map a block is as large as a pixel of the survey and the heights are
                    // exaggerated: built as it stands, every pixel is a column of its own and a mountain
                    // range a field of spikes. So the land is smoothed before it is built, over a block and
                    // a half from 1:200 on, less on larger maps and not at all up to 1:2; water stays where
                    // it is and as high as it is. This multiplies that distance: 2 = softer land and lower
                    // summits, 0.5 = more of the survey's detail, 0 = the survey as it stands. A world made
                    // before this option existed is not smoothed, whatever is set here.
                    "terrainSmoothing": %s,

                    // Mountain country made larger in every direction: 1 = the Earth as it is, 3 = the highest
                    // ranges three times as wide, as long and as tall, the land in between a little smaller for
                    // it. On a small map this keeps a volcano a mountain without turning every slope into a
                    // cliff (lower verticalExaggeration at the same time for gentler slopes). Lakes and the sea
                    // stay flat; nothing is where it is on the real Earth any more. 1 to 3.
                    "mountains": %s,

                    // How the world is seen from high above in the distant terrain (Distant Horizons' cubic LODs,
                    // with distantCurvature on): "globe", the Earth as it is, or "cube", the Earth wrapped round a
                    // cube with rounded edges. The world is flat to walk on either way; block 0, 0 is the middle of
                    // the cube's top face. cubeCoverage: how much of the Earth is on the cube, in degrees round the
                    // origin (180 = all of it, 60 = a cap a third of the way round, the rest folded on to the far
                    // faces). cubeRounding: how round the edges are, as a share of the cube's size (0.02 nearly
                    // sharp, 1 a globe). cubeTurn: how the map is turned on the top face, in degrees.
                    "shape": "%s",
                    "cubeCoverage": %s,
                    "cubeRounding": %s,
                    "cubeTurn": %s,

                    // Id of a collage layout (a bundled collages/<id>.json), or empty for none, and its face as
                    // a bump in world blocks (0 = flat).
                    "collage": "%s",
                    "collageFace": %s
                  },

                  // Bend distant terrain (Distant Horizons' cubic LODs) around a globe the size of the Earth at the
                  // world's scale: at 1:1 it curves as the Earth does, at 1:10 ten times as much, and a coast
                  // or a mountain range sinks below the horizon as you leave it behind. The terrain you can
                  // walk on stays flat. Decided by the server; false keeps the distance flat.
                  "distantCurvature": %b,

                  // Show latitude, longitude and elevation on the debug screen (F3) in Earth worlds.
                  "debugCoordinates": %b,

                  // Log every tile download and terrain tile analysis.
                  "debugLogging": %b
                }
                """.formatted(
                escape(c.data().elevationUrl()), escape(c.data().waterUrl()),
                escape(c.data().treeCoverUrl()), escape(c.data().cacheDirectory()),
                c.data().maxCacheSizeMB(), c.data().offline(), c.data().downloadThreads(), c.data().timeoutSeconds(),
                c.memory().elevationTiles(), c.memory().overlayTiles(), c.memory().terrainTiles(),
                c.maxDetail(),
                number(w.scale()), number(w.verticalExaggeration()), w.projection().id(),
                number(w.originLatitude()), number(w.originLongitude()), !w.hasCustomSpawn(),
                number(w.effectiveSpawnLatitude()), number(w.effectiveSpawnLongitude()),
                w.seaLevel(), w.maxOceanDepth(), w.inlandWater(), w.waterThreshold(),
                w.treeCover(), w.caves(), number(w.terrainRoughness()), number(w.temperatureOffset()),
                number(w.precipitationFactor()), w.detail(), w.wrapAround(), number(w.terrainSmoothing()),
                number(w.mountains()), w.shape().kind().id(), number(w.shape().coverage()),
                number(w.shape().rounding()), number(w.shape().turn()),
                escape(w.collage()), number(w.collageFace()),
                c.distantCurvature(), c.debugCoordinates(), c.debugLogging());
    }

    /**
     * Whole values below a billion print with one decimal, for example 10 as "10.0". Anything else
     * uses Double's own text, for example 0.25 as "0.25" and 1e10 as "1.0E10", and NaN fails the
     * equality test and prints as NaN. Locale.ROOT keeps the dot as the decimal separator whatever
     * the default locale is.
     */
    private static String number(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e9) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return String.format(Locale.ROOT, "%s", value);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
     * quote is not doubled again. For example, C:\tiles becomes C:\\tiles, which the parser reads
     * back as the original.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
