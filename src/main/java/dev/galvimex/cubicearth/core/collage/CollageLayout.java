/*
 * Describes and loads collage layouts: the JSON shape Gson fills field by field, a static registry
 * consulted before any bundled resource, and a check that each region has its three coordinate
 * pairs and a positive size and scale. Field initializers act as defaults for whatever the JSON
 * leaves out, since Gson builds through the implicit no-argument constructor and overwrites only
 * fields present in the document. load resolves an id to a registered layout or a resource, read
 * takes a file, and both parsed paths pass through checked before returning; registered layouts
 * are handed back exactly as registered.
 */
package dev.galvimex.cubicearth.core.collage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A collage layout: the regions of the real Earth to lay into the world, as
 * named by hand.
 *
 * <p>Resolved in one fixed order: a layout registered in code, else a bundled
 * {@code collages/<id>.json}.
 *
 * <pre>
 * {
 *   "name": "archipelago",
 *   "face": 250000,
 *   "sea_floor_m": -90,
 *   "spawn": [0, 0],
 *   "regions": [
 *     { "name": "Japan",
 *       "center": [37.0, 137.7],
 *       "size_km": [1600, 1600], "at": [0, 0],
 *       "scale": 5.0 }
 *   ]
 * }
 * </pre>
 *
 * <ul>
 * <li>{@code center} is {latitude, longitude}; {@code size_km} is
 *     {width, height} in kilometres of the real world, at the region's own
 *     {@code scale} of metres per block, so the region standing in the
 *     world is {@code size_km * 1000 / scale} blocks.</li>
 * <li>{@code at} is where the region's centre lies in the world, in blocks
 *     from the origin: {x, z}. Regions may overlap: they blend where they
 *     meet, each weighted by how deep inside it a block sits.</li>
 * <li>{@code exaggeration} multiplies the relief. Omit it for the cube
 *     root of {@code scale}.</li>
 * <li>{@code rotation} turns the region's map, in degrees.</li>
 * <li>{@code mirror} flips a region east-west.</li>
 * <li>{@code margin_km} is how far the region fades out around its rectangle
 *     before its neighbours take over; omit it for 8.</li>
 * <li>{@code mountains} widens the land's vertical swing; {@code raise_m}
 *     lifts the land; {@code sink_m} pulls land toward the sea near the
 *     region's edge. All omit-able, with defaults of 1, 0 and 2500.</li>
 * </ul>
 */
public final class CollageLayout {

    /**
     * Lenient parsing accepts comments, unquoted names and single-quoted strings, which strict
     * JSON rejects, in hand-written layouts.
     */
    private static final Gson GSON = new GsonBuilder().setLenient().create();

    /** One rectangle of ground; see the class documentation. */
    public static final class Region {
        /**
         * Here it only labels errors in checked; Collage stores a null name as empty.
         */
        public String name = "";
        /** Real-world {latitude, longitude} of the rectangle's centre, degrees. */
        public double[] center;
        /** {width, height} of the rectangle in kilometres of the real world. */
        public double[] size_km;
        /** {x, z} of the rectangle's centre in the world, in blocks from the origin. */
        public double[] at;
        /** Metres of the real world per block of the world: the map's scale. */
        public double scale = 5.0;
        /**
         * Vertical exaggeration. {@code NaN}, the omitted default, or a
         * non-positive value defers to {@link Math#cbrt} of the scale.
         */
        public double exaggeration = Double.NaN;
        /** The map's rotation, in degrees. */
        public double rotation = 0.0;
        /** Flip the map east-west. */
        public boolean mirror = false;
        /** Kilometres to fade the region out at its rectangle's edges. */
        public double margin_km = 8.0;
        /** How much the land's vertical swing is widened; ≥ 1. */
        public double mountains = 1.0;
        /** Metres the land is lifted. */
        public double raise_m = 0.0;
        /** Metres sunk near the region's edges. */
        public double sink_m = 2500.0;
    }

    /** The layout's name. */
    public String name = "";
    /** The face size, copied into the collage. */
    public double face = 250_000.0;
    /** Height of the sea floor in metres. */
    public double sea_floor_m = -90.0;
    /** Where a player is sent to stand on the world; {x, z} of a column on solid ground. */
    public double[] spawn;
    /**
     * The empty default is rejected by checked, as is an explicit null.
     */
    public List<Region> regions = new ArrayList<>();

    /** Layouts registered in code, keyed by id, which take precedence over bundled files by the same id. */
    private static final Map<String, CollageLayout> REGISTERED = new ConcurrentHashMap<>();

    /**
     * Register a layout under {@code id}, as if shipped at
     * {@code collages/<id>.json}.
     */
    public static void register(String id, CollageLayout layout) {
        // ConcurrentHashMap throws NullPointerException on a null id or layout; a later
        // registration under the same id replaces the earlier, and the layout is stored as given,
        // without checking.
        REGISTERED.put(id, layout);
    }

    /**
     * Resolve a layout: a layout registered in code, else a bundled
     * {@code collages/<id>.json}. A {@code namespace:collage_id} id looks up
     * {@code collages/<namespace>/<collage_id>.json}.
     *
     * @return a layout, or {@code null} where the id is blank or nothing
     *         registered or bundled holds one
     * @throws IllegalStateException if a layout exists but cannot be read
     * @throws IllegalArgumentException if a layout's fields are missing or out of range
     */
    public static CollageLayout load(String id) {
        // A null or blank id returns null before any lookup.
        if (id == null || id.isBlank()) return null;
        // The registry is keyed by the exact id, namespace and all.
        CollageLayout registered = REGISTERED.get(id);
        if (registered != null) return registered;
        // Split on the first colon only: "a:b:c" gives namespace "a" and name "b:c", looked up as
        // /collages/a/b:c.json.
        String[] parsed = id.split(":", 2);
        String path = parsed.length == 2
                ? "/collages/" + parsed[0] + "/" + parsed[1] + ".json"
                : "/collages/" + id + ".json";
        // The leading slash makes the path absolute from the class path root.
        InputStream in = CollageLayout.class.getResourceAsStream(path);
        if (in == null) {
            // The layouts may sit on the context class loader rather than this class's.
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            in = context == null ? null : context.getResourceAsStream(path.substring(1));
        }
        // A missing resource is not an error; null tells the caller no layout exists under that
        // id.
        if (in == null) return null;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Checked before return, so bad fields raise IllegalArgumentException, while malformed
            // JSON surfaces as Gson's own unchecked exception rather than IOException.
            return GSON.fromJson(reader, CollageLayout.class).checked(id);
        } catch (IOException e) {
            // Only I/O failures, including one closing the reader, are wrapped here.
            throw new IllegalStateException("The collage layout " + id + " could not be read", e);
        }
    }

    /** Read a layout straight from a file. */
    public static CollageLayout read(Path file) throws IOException {
        // Unlike load, I/O failures propagate unwrapped, and the file path names the layout in
        // check errors.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, CollageLayout.class).checked(file.toString());
        }
    }

    /** Checks the fields a layout needs; throws if one is missing or out of range. */
    private CollageLayout checked(String what) {
        if (regions == null || regions.isEmpty()) {
            throw new IllegalArgumentException("The collage layout " + what + " has no regions");
        }
        for (Region region : regions) {
            // Each pair must be exactly two long; a longer array is rejected, not trimmed.
            if (region.center == null || region.center.length != 2
                    || region.size_km == null || region.size_km.length != 2
                    || region.at == null || region.at.length != 2) {
                throw new IllegalArgumentException("The region " + region.name
                        + " of " + what + " needs center [lat, lon], size_km [w, h] and at [x, z]");
            }
            // Written as !(x > 0) so a NaN fails, where x <= 0 would let it pass; a zero margin is
            // allowed, and Collage raises it to 1 m.
            if (!(region.scale > 0) || !(region.size_km[0] > 0) || !(region.size_km[1] > 0)
                    || !(region.margin_km >= 0)) {
                throw new IllegalArgumentException("The region " + region.name
                        + " of " + what + " has a size, scale or margin that is not positive");
            }
        }
        // Returns itself so parsing and checking chain in one expression.
        return this;
    }
}
