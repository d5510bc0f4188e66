package dev.galvimex.cubicearth.core.terrain;

/**
 * Fixed rectangles around inland seas, lakes and depressions, each with a set water level and a
 * flag for whether that level lies below sea level.
 */
final class InlandBasins {

    static final float BED_MARGIN = 12f;

    record Basin(String name, double south, double north, double west, double east, float level,
                 boolean belowSeaLevel) {
        boolean contains(double lat, double lon) {
            return lat >= south && lat <= north && lon >= west && lon <= east;
        }
    }

    private static final Basin[] BASINS = {
            // basins below sea level
            new Basin("Caspian Sea", 36.3, 47.4, 46.3, 55.2, -28f, true),
            new Basin("Dead Sea and Jordan valley", 30.9, 33.0, 35.3, 35.75, -430f, true),
            new Basin("Salton Sea", 32.9, 33.6, -116.2, -115.3, -70f, true),
            new Basin("Afar depression", 11.0, 14.7, 40.0, 42.7, -120f, true),
            new Basin("Lake Qarun", 29.2, 29.6, 30.3, 31.0, -44f, true),
            new Basin("Lake Enriquillo", 18.35, 18.65, -71.9, -71.4, -45f, true),
            new Basin("Lake Eyre", -29.7, -27.7, 136.5, 138.3, -12f, true),
            // the Great Lakes, above sea level
            new Basin("Lake Superior", 46.3, 49.1, -92.3, -84.3, 183f, false),
            new Basin("Lake Michigan", 41.5, 46.2, -88.2, -84.7, 176f, false),
            new Basin("Lake Huron", 43.0, 46.4, -84.7, -79.6, 176f, false),
            new Basin("Lake Erie", 41.3, 42.95, -83.6, -78.8, 174f, false),
            new Basin("Lake Ontario", 43.15, 44.3, -79.9, -76.0, 74.5f, false),
    };

    private InlandBasins() {
    }

    /** The basin containing a point, or {@code null} if none does. */
    static Basin find(double lat, double lon) {
        for (Basin basin : BASINS) {
            if (basin.contains(lat, lon)) return basin;
        }
        return null;
    }

    /** Whether any basin overlaps the given box, touching edges included. */
    static boolean anyIn(double south, double north, double west, double east) {
        for (Basin basin : BASINS) {
            if (basin.north >= south && basin.south <= north
                    && basin.east >= west && basin.west <= east) return true;
        }
        return false;
    }
}
