/*
 * Immutable per-world generation parameters, with a nested planet-shape record, which the
 * generator reads through derived getters rather than raw fields. Edits go through the
 * with-methods. Each one builds a new record that copies every other component unchanged and
 * checks no ranges. Callers holding user or stored input are therefore expected to finish with
 * sanitized(), which maps NaN and null to defaults and clamps each value. The getters then derive
 * the applied vertical exaggeration, blocks per metre of relief, the blur radius, the elevation
 * tile zoom and the east-west wrap period.
 */
package dev.galvimex.cubicearth.core;

import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.core.geo.ProjectionType;

import java.util.Locale;

import static dev.galvimex.cubicearth.core.geo.GeoMath.clamp;
import static dev.galvimex.cubicearth.core.geo.GeoMath.wrapLongitude;

/**
 * The generation parameters stored on each world.
 *
 * @param scale                metres per block
 * @param verticalExaggeration multiplier on real elevations; 0 means "derive
 *                             from the scale" ({@link #effectiveVerticalExaggeration()})
 * @param projection           the map projection
 * @param originLatitude       latitude of the projection origin
 * @param originLongitude      longitude of the projection origin
 * @param spawnLatitude        latitude players first appear at; NaN = the origin
 * @param spawnLongitude       longitude players first appear at; NaN = the origin
 * @param seaLevel             block Y of the ocean surface
 * @param maxOceanDepth        seabed blocks at the deepest point of the map
 * @param inlandWater          whether lakes and rivers are filled
 * @param waterThreshold       flow accumulation (5-100) rivers begin at
 * @param treeCover            whether forests are planted
 * @param caves                whether caves are carved
 * @param terrainRoughness     roughness added to the elevation; 0 = none
 * @param temperatureOffset    °C added to every temperature; positive = warmer
 * @param precipitationFactor  multiplier on all precipitation; 1 = unchanged
 * @param detail               elevation tile zoom, or {@link #AUTO_DETAIL}
 * @param wrapAround           whether travelling east/west wraps around the
 *                             planet instead of falling off the map
 * @param terrainSmoothing     0 = raw data; positive values blur the relief by
 *                             up to {@link #SMOOTHING_RADIUS} times this many
 *                             world blocks, ramping in above
 *                             {@link #LARGEST_UNSMOOTHED_SCALE} and reaching the
 *                             full radius at {@link #SMOOTHED_SCALE}
 * @param mountains            high-mountain relief exaggeration: 1 = proportional,
 *                             up to {@link #MAX_MOUNTAINS}
 * @param shape                the planet's shape
 * @param collage              id of the collage photo, or empty for none
 * @param collageFace          the photo's face as a bump, in world blocks; 0 = flat
 */
public record EarthSettings(
        double scale,
        double verticalExaggeration,
        ProjectionType projection,
        double originLatitude,
        double originLongitude,
        double spawnLatitude,
        double spawnLongitude,
        int seaLevel,
        int maxOceanDepth,
        boolean inlandWater,
        int waterThreshold,
        boolean treeCover,
        boolean caves,
        double terrainRoughness,
        double temperatureOffset,
        double precipitationFactor,
        int detail,
        boolean wrapAround,
        double terrainSmoothing,
        double mountains,
        Shape shape,
        String collage,
        double collageFace
) {

    /** Smallest accepted scale (1 block = 0.25 m). */
    public static final double MIN_SCALE = 0.25;
    /** Largest accepted scale (1 block = 50 km). */
    public static final double MAX_SCALE = 50_000;
    /** Largest explicit vertical exaggeration. */
    public static final double MAX_VERTICAL_EXAGGERATION = 200;

    /** Sentinel for {@link #detail}: pick the zoom from the scale. */
    public static final int AUTO_DETAIL = -1;

    /** Fallback maximum elevation zoom. */
    public static final int DEFAULT_MAX_ZOOM = 14;

    /** Largest {@link #terrainSmoothing} value. */
    public static final double MAX_TERRAIN_SMOOTHING = 3;

    /** Terrain smoothing value that disables smoothing. */
    public static final double NO_TERRAIN_SMOOTHING = 0.0;

    /** Largest scale that is never smoothed. */
    public static final double LARGEST_UNSMOOTHED_SCALE = 2;
    /** Scale at which smoothing reaches its full radius. */
    public static final double SMOOTHED_SCALE = 200;

    /**
     * Smoothing radius in world blocks per unit {@link #terrainSmoothing}, at
     * {@link #SMOOTHED_SCALE} and above.
     */
    public static final double SMOOTHING_RADIUS = 1.6;

    /** Largest mountains multiplier on the high relief. */
    public static final double MAX_MOUNTAINS = 3;

    /** Default settings. */
    public static final EarthSettings DEFAULT = new EarthSettings(1, 0, ProjectionType.AZIMUTHAL_EQUIDISTANT,
            46.6863, 7.8632, Double.NaN, Double.NaN, 63, 0, true, 50, true, true, 0.35, 0, 1, AUTO_DETAIL, true, 1, 1,
            Shape.GLOBE, "", 0);

    /**
     * The planet's shape.
     *
     * @param kind     the shape
     * @param coverage how much of the globe the real data wraps, in degrees
     *                 ({@link #MIN_COVERAGE} to {@link #MAX_COVERAGE})
     * @param rounding corner rounding, from {@link #MIN_ROUNDING} to
     *                 {@link #MAX_ROUNDING}
     * @param turn     spin of the planet about its axis, -180..+180
     */
    public record Shape(Kind kind, double coverage, double rounding, double turn) {
        /**
         * Coverage bounds in degrees. sanitized() clamps into this range, and a NaN coverage
         * becomes the full 180 rather than being clamped.
         */
        public static final double MIN_COVERAGE = 10;
        public static final double MAX_COVERAGE = 180;
        public static final double MIN_ROUNDING = 0.02;
        public static final double MAX_ROUNDING = 1;
        /**
         * Used by both presets and as the NaN fallback in sanitized(). It lies inside
         * MIN_ROUNDING..MAX_ROUNDING, so the clamp leaves it unchanged.
         */
        public static final double DEFAULT_ROUNDING = 0.10;

        /** The shapes the player can pick between. */
        public enum Kind {
            /**
             * The lower-case constant name is the id that byId accepts, so renaming a constant
             * changes the ids that are parsed and printed.
             */
            GLOBE, CUBE;

            /**
             * Locale.ROOT keeps the lower-casing independent of the default locale, so the same id
             * comes out on every system.
             */
            public String id() {
                return name().toLowerCase(Locale.ROOT);
            }

            /** @throws IllegalArgumentException naming the valid shapes */
            public static Kind byId(String id) {
                // A linear scan that ignores case, so "Cube" and "CUBE" both give CUBE. A null id
                // matches nothing, because equalsIgnoreCase(null) is false, so it falls through to
                // the exception.
                for (Kind k : values()) if (k.id().equalsIgnoreCase(id)) return k;
                throw new IllegalArgumentException("Unknown shape \"" + id + "\" (globe or cube)");
            }
        }

        /** The globe with the data over the whole surface. */
        public static final Shape GLOBE = new Shape(Kind.GLOBE, MAX_COVERAGE, DEFAULT_ROUNDING, 0);
        /** The cube with the data wrapped over the whole globe. */
        public static final Shape CUBE = new Shape(Kind.CUBE, MAX_COVERAGE, DEFAULT_ROUNDING, 0);

        /** A safe copy on the legal ranges. */
        public Shape sanitized() {
            // Each component is repaired on its own. A null kind becomes GLOBE. NaN coverage
            // becomes full coverage and NaN rounding becomes the default, and both are then
            // clamped. A NaN turn becomes 0, and any other turn is wrapped the same way as a
            // longitude.
            return new Shape(
                    kind == null ? Kind.GLOBE : kind,
                    clamp(Double.isNaN(coverage) ? MAX_COVERAGE : coverage, MIN_COVERAGE, MAX_COVERAGE),
                    clamp(Double.isNaN(rounding) ? DEFAULT_ROUNDING : rounding,
                            MIN_ROUNDING, MAX_ROUNDING),
                    Double.isNaN(turn) ? 0 : wrapLongitude(turn)
            );
        }

        /**
         * Any kind other than CUBE reads as not a cube, including the null kind of an unsanitized
         * shape.
         */
        public boolean isCube() {
            return kind == Kind.CUBE;
        }

        /**
         * Like the outer with-methods, these do no range checks, so pass the result through
         * sanitized() before use.
         */
        public Shape withKind(Kind value) {
            return new Shape(value, coverage, rounding, turn);
        }

        public Shape withCoverage(double value) {
            return new Shape(kind, value, rounding, turn);
        }

        public Shape withRounding(double value) {
            return new Shape(kind, coverage, value, turn);
        }

        public Shape withTurn(double value) {
            return new Shape(kind, coverage, rounding, value);
        }
    }

    /** This settings set with every value forced onto its legal range. */
    public EarthSettings sanitized() {
        // A NaN origin falls back to 0, 0 rather than to DEFAULT's origin. Latitude is clamped at
        // the poles, while longitude is wrapped so that an out-of-range value keeps its direction
        // around the globe.
        double lat = Double.isNaN(originLatitude) ? 0 : clamp(originLatitude, -90, 90);
        double lon = Double.isNaN(originLongitude) ? 0 : wrapLongitude(originLongitude);
        // A spawn only exists as a whole pair.
        boolean customSpawn = !Double.isNaN(spawnLatitude) && !Double.isNaN(spawnLongitude);
        // If only one spawn coordinate is NaN, both become NaN, so the spawn falls back to the
        // origin instead of mixing coordinates. Positive exaggerations below 0.05 are raised to
        // 0.05 rather than becoming the 0 sentinel. A negative detail becomes AUTO_DETAIL, and a
        // detail above 15 is capped. Smoothing is clamped to 0..3, matching MAX_TERRAIN_SMOOTHING,
        // and mountains to 1..MAX_MOUNTAINS. A null collage becomes "".
        return new EarthSettings(
                clamp(Double.isNaN(scale) ? 1 : scale, MIN_SCALE, MAX_SCALE),
                // Preserve "derive from scale" (0); NaN and non-positive values map to it.
                Double.isNaN(verticalExaggeration) || verticalExaggeration <= 0
                        ? 0 : clamp(verticalExaggeration, 0.05, MAX_VERTICAL_EXAGGERATION),
                projection == null ? DEFAULT.projection : projection,
                lat, lon,
                customSpawn ? clamp(spawnLatitude, -90, 90) : Double.NaN,
                customSpawn ? wrapLongitude(spawnLongitude) : Double.NaN,
                clamp(seaLevel, -2000, 2000),
                clamp(maxOceanDepth, 0, 16000),
                inlandWater, clamp(waterThreshold, 5, 100), treeCover, caves,
                clamp(Double.isNaN(terrainRoughness) ? 0 : terrainRoughness, 0, 3),
                clamp(Double.isNaN(temperatureOffset) ? 0 : temperatureOffset, -40, 40),
                clamp(Double.isNaN(precipitationFactor) ? 1 : precipitationFactor, 0.1, 10),
                detail < 0 ? AUTO_DETAIL : Math.min(detail, 15),
                wrapAround,
                clamp(Double.isNaN(terrainSmoothing) ? 0 : terrainSmoothing, 0, MAX_TERRAIN_SMOOTHING),
                clamp(Double.isNaN(mountains) ? 1 : mountains, 1, MAX_MOUNTAINS),
                shape == null ? Shape.GLOBE : shape.sanitized(),
                collage == null ? "" : collage,
                clamp(Double.isNaN(collageFace) ? 0 : collageFace, 0, 8_000_000)
        );
    }

    /** Whether a collage photo is set. */
    public boolean hasCollage() {
        // An id of only whitespace counts as no collage, the same as the empty string that
        // sanitized() substitutes for null.
        return collage != null && !collage.isBlank();
    }

    /** Whether players first appear somewhere other than the projection origin. */
    public boolean hasCustomSpawn() {
        // Both coordinates must be non-NaN. A pair with one NaN, which withSpawn can produce, is
        // treated as no spawn, and both effective getters then fall back to the origin.
        return !Double.isNaN(spawnLatitude) && !Double.isNaN(spawnLongitude);
    }

    /** Latitude players appear at: the spawn point, falling back to the origin. */
    public double effectiveSpawnLatitude() {
        // Shares the hasCustomSpawn test with effectiveSpawnLongitude, so the two always come from
        // the same point: both from the spawn or both from the origin.
        return hasCustomSpawn() ? spawnLatitude : originLatitude;
    }

    /** Longitude players appear at: the spawn point, falling back to the origin. */
    public double effectiveSpawnLongitude() {
        return hasCustomSpawn() ? spawnLongitude : originLongitude;
    }

    /**
     * The vertical exaggeration actually applied: the configured value when
     * positive, otherwise {@code cbrt(scale)}, never below 1.
     */
    public double effectiveVerticalExaggeration() {
        // Any positive value is used as it stands, so a configured 1 keeps real elevations even at
        // large scales. Zero or less, the sentinel, derives the value from the scale.
        if (verticalExaggeration > 0) return verticalExaggeration;
        // Scales of 1 or less give 1 instead of the cube root, which would shrink relief below
        // real size (cbrt(0.25) is about 0.63).
        if (scale <= 1) return 1;
        // The cube root grows slowly: scale 8 gives 2, scale 1000 gives 10, and scale 50000 gives
        // about 36.8.
        return Math.cbrt(scale);
    }

    /**
     * Vertical blocks per real metre of relief: exaggeration divided by the
     * horizontal scale.
     */
    public double verticalBlocksPerMetre() {
        // Dividing by the scale turns metres into blocks. At scale 1000 the exaggeration is 10,
        // giving 0.01 blocks per metre, so 1000 m of relief becomes 10 blocks. At scale 1 the
        // result is exactly 1. A positive scale is required, which sanitized() guarantees (at
        // least MIN_SCALE).
        return effectiveVerticalExaggeration() / scale;
    }

    /**
     * The blur radius in world blocks, or {@code 0} at
     * {@link #LARGEST_UNSMOOTHED_SCALE} and below or without smoothing. It
     * grows logarithmically with the scale up to {@link #SMOOTHED_SCALE}.
     */
    public double smoothingRadius() {
        // The negated comparisons also return 0 when either value is NaN. The test is strict, so a
        // scale of exactly 2 is not smoothed.
        if (!(scale > LARGEST_UNSMOOTHED_SCALE) || !(terrainSmoothing > 0)) return 0;
        // The fraction of the way from LARGEST_UNSMOOTHED_SCALE to SMOOTHED_SCALE on a log axis.
        // Scale 20 gives ln(10)/ln(100) = 0.5 and scale 200 gives 1. Larger scales exceed 1 and
        // are capped on the next line.
        double grown = Math.log(scale / LARGEST_UNSMOOTHED_SCALE)
                / Math.log(SMOOTHED_SCALE / LARGEST_UNSMOOTHED_SCALE);
        // With smoothing 1, scale 20 gives 1.6 × 0.5 = 0.8 blocks, and scale 200 or more gives 1.6
        // blocks. The largest smoothing, 3, reaches 4.8 blocks.
        return SMOOTHING_RADIUS * terrainSmoothing * Math.min(1, grown);
    }

    /** No smoothing when the scale is stored, otherwise the configured value. */
    public static double terrainSmoothingUnlessStored(boolean scaleStored, double configured) {
        // A stored scale forces smoothing off whatever the configured value. Otherwise the
        // configured value passes through unchanged.
        return scaleStored ? NO_TERRAIN_SMOOTHING : configured;
    }

    /**
     * The elevation tile zoom to build a column from, capped at {@code
     * maxZoom} and 15.
     *
     * <p>The auto-zoom picks the zoom whose ground pixel at the origin latitude
     * (capped at 60°) is about {@code max(scale, 8)} metres.
     */
    public int elevationZoom(int maxZoom) {
        // An explicit detail ignores maxZoom and is capped only at 15. Only a negative detail
        // (AUTO_DETAIL) runs the calculation below.
        if (detail >= 0) return Math.min(detail, 15);
        // Capping at 60° keeps the cosine factor at 0.5 or more, so an origin near a pole does not
        // keep pushing the zoom higher.
        double latitude = Math.min(Math.abs(originLatitude), 60);
        // The ground pixel size in metres at zoom 0, shrunk by the cosine of the latitude. Each
        // zoom level halves it, which is why the next steps take a base-2 logarithm.
        double pixelAtZoom0 = GeoMath.WEB_MERCATOR_ZOOM0_RESOLUTION * Math.cos(Math.toRadians(latitude));
        // Pixels finer than 8 m are never requested, so every scale below 8 picks the same zoom as
        // scale 8.
        double wanted = Math.max(scale, 8);
        // Worked for DEFAULT (latitude 46.6863, scale 1): the pixel is about 107,400 m and wanted
        // is 8, so the ratio is about 13,400. Its log2 is about 13.71, which rounds to 14. At
        // scale 100 the same origin gives log2(1074) ≈ 10.07, so zoom 10.
        int zoom = (int) Math.round(Math.log(pixelAtZoom0 / wanted) / Math.log(2));
        // The lower bound keeps the result a valid zoom when the wanted size exceeds the zoom-0
        // pixel. The upper bound is the lesser of maxZoom and 15, so DEFAULT with maxZoom 14 stays
        // at 14.
        return clamp(zoom, 0, Math.min(maxZoom, 15));
    }

    /**
     * The wrap period, in blocks, for a target running {@code reach} blocks
     * in each horizontal direction. The projection's period is rounded to the
     * 16-block grid; a world wraps only when that is at least
     * {@link #MIN_WRAP_PERIOD} and half of it fits within {@code reach}.
     *
     * @return the period in blocks, or 0 when the world should not wrap
     */
    public int wrapPeriod(int reach) {
        // This check comes first, so with wrap-around off the projection is never created.
        if (!wrapAround) return 0;
        // The period in metres of the projection built at this origin. How that period is derived
        // belongs to the projection type, and projection must be non-null here.
        double metres = projection.create(originLatitude, originLongitude).period();
        // Converts metres to blocks and rounds to the nearest multiple of 16. A 1,000,000 m period
        // at scale 100 is 10,000 blocks, which is 625 × 16 and stays as it is. 10,010 blocks would
        // become 626 × 16 = 10,016. The value stays a long until after the range check.
        long blocks = Math.round(metres / scale / 16) * 16L;
        // Both conditions must hold. Periods under 256 blocks never wrap, and the target must
        // reach at least half the period each way. So the 10,000-block period above wraps only
        // when reach is 5,000 or more.
        return blocks >= MIN_WRAP_PERIOD && blocks / 2 <= reach ? (int) blocks : 0;
    }

    /** Shortest period worth wrapping. */
    public static final int MIN_WRAP_PERIOD = 256;

    /**
     * Every with-method calls the canonical constructor with all components in declaration order.
     * Adding, removing or reordering a component therefore means editing each with-method, DEFAULT
     * and sanitized(). None of them validates, so follow edits with sanitized().
     */
    public EarthSettings withScale(double v) {
        return new EarthSettings(v, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /**
     * Passing 0 or any non-positive value restores the derive-from-scale behaviour of
     * effectiveVerticalExaggeration.
     */
    public EarthSettings withVerticalExaggeration(double v) {
        return new EarthSettings(scale, v, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /**
     * sanitized() replaces a null projection with DEFAULT's. wrapPeriod calls create on this
     * value, so it must not be null there.
     */
    public EarthSettings withProjection(ProjectionType v) {
        return new EarthSettings(scale, verticalExaggeration, v, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /**
     * Sets both coordinates together. A custom spawn is kept and still overrides the new origin,
     * while a NaN spawn follows the origin.
     */
    public EarthSettings withOrigin(double lat, double lon) {
        return new EarthSettings(scale, verticalExaggeration, projection, lat, lon,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /** Pass NaN for both to clear the spawn point back to the origin. */
    public EarthSettings withSpawn(double lat, double lon) {
        // A NaN for just one coordinate also clears the spawn, since hasCustomSpawn needs both,
        // and sanitized() then sets both to NaN.
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                lat, lon, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /**
     * sanitized() clamps this to -2000..2000.
     */
    public EarthSettings withSeaLevel(int v) {
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, v, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /**
     * sanitized() clamps this to 0..16000 blocks.
     */
    public EarthSettings withMaxOceanDepth(int v) {
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, v, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    public EarthSettings withInlandWater(boolean v) {
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, v, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    public EarthSettings withTreeCover(boolean v) {
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, v, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    public EarthSettings withCaves(boolean v) {
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, v,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /**
     * sanitized() turns NaN into 0 (no roughness) and clamps the value to 0..3.
     */
    public EarthSettings withTerrainRoughness(double v) {
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                v, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /**
     * sanitized() turns NaN into 0 and clamps the value to -40..+40 °C.
     */
    public EarthSettings withTemperatureOffset(double v) {
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, v, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /**
     * sanitized() turns NaN into 1 (unchanged) and clamps the value to 0.1..10, so precipitation
     * is never switched off entirely.
     */
    public EarthSettings withPrecipitationFactor(double v) {
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, v, detail, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /**
     * A negative value (AUTO_DETAIL after sanitizing) lets elevationZoom pick the zoom from the
     * scale. A non-negative value fixes the zoom, capped at 15.
     */
    public EarthSettings withDetail(int v) {
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, v, wrapAround, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /**
     * wrapPeriod returns 0 whenever this is false, whatever the projection's period.
     */
    public EarthSettings withWrapAround(boolean v) {
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, v, terrainSmoothing, mountains, shape, collage, collageFace);
    }

    /** See the field -- the smoothing strength. */
    public EarthSettings withTerrainSmoothing(double v) {
        // Has no effect at scales of 2 or less, where smoothingRadius is always 0.
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, v, mountains, shape, collage, collageFace);
    }

    /** See the field -- the high-relief exaggeration. */
    public EarthSettings withMountains(double v) {
        // sanitized() raises values below 1 to 1, so this can exaggerate the high relief but never
        // flatten it.
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, v, shape, collage, collageFace);
    }

    /** A blank id clears the collage. */
    public EarthSettings withCollage(String id, double face) {
        // Sets the id and the face together. sanitized() turns a null id into "" and clamps the
        // face to 0..8,000,000 blocks.
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, shape, id, face);
    }

    public EarthSettings withShape(Shape v) {
        // Stores the shape as given. sanitized() replaces a null shape with Shape.GLOBE and
        // otherwise sanitizes the shape.
        return new EarthSettings(scale, verticalExaggeration, projection, originLatitude, originLongitude,
                spawnLatitude, spawnLongitude, seaLevel, maxOceanDepth, inlandWater, waterThreshold, treeCover, caves,
                terrainRoughness, temperatureOffset, precipitationFactor, detail, wrapAround, terrainSmoothing, mountains, v, collage, collageFace);
    }

}
