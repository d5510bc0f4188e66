/*
 * Stateless numeric helpers for map code: longitude wrapping and clamping, a latitude-dependent
 * WGS84 radius, great-circle distance on a sphere, and conversions between degrees and fractional
 * Web Mercator tile coordinates. All methods are static and independent, taking degrees and
 * returning metres or degrees.
 */
package dev.galvimex.cubicearth.core.geo;

import java.util.Locale;

/**
 * Shared geodesic helpers used by projections and tile math.
 */
public final class GeoMath {
    /**
     * Sphere radius in metres for distance and the non-azimuthal projections.
     */
    public static final double EARTH_RADIUS = 6_371_008.8;

    public static final double WGS84_A = 6_378_137.0;
    public static final double WGS84_B = 6_356_752.314_245;
    public static final double WEB_MERCATOR_MAX_LATITUDE = 85.051_128_779_806_59;
    public static final double WEB_MERCATOR_ZOOM0_RESOLUTION = 156_543.033_928_040_97;

    private GeoMath() {}

    public static double wrapLongitude(double longitude) {
        // Java's % keeps the dividend's sign, so a negative remainder is lifted by 360: 190 gives
        // -170, -190 gives 170, and 180 becomes -180.
        if (longitude >= -180.0D && longitude < 180.0D) return longitude;
        double wrapped = (longitude + 180.0D) % 360.0D;
        if (wrapped < 0.0D) wrapped += 360.0D;
        return wrapped - 180.0D;
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Local WGS84 sphere radius at a latitude: the geometric mean of the
     * meridional and prime-vertical radii of curvature.
     */
    public static double localRadius(double latitude) {
        double phi = Math.toRadians(latitude);
        double a2 = WGS84_A * WGS84_A;
        double b2 = WGS84_B * WGS84_B;
        double e2 = 1.0D - b2 / a2;
        double sin = Math.sin(phi);
        // At the equator w = 1, so the two radii are b²/a and a, and their geometric mean is
        // exactly b.
        double w = 1.0D - e2 * sin * sin;
        double meridionalRadius = WGS84_A * (1.0D - e2) / (w * Math.sqrt(w));
        double primeVerticalRadius = WGS84_A / Math.sqrt(w);
        return Math.sqrt(meridionalRadius * primeVerticalRadius);
    }

    public static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double lat1 = Math.toRadians(latitude1);
        double lat2 = Math.toRadians(latitude2);
        double deltaLatitude = lat2 - lat1;
        double deltaLongitude = Math.toRadians(longitude2 - longitude1);
        double haversine = Math.sin(deltaLatitude / 2.0D) * Math.sin(deltaLatitude / 2.0D)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(deltaLongitude / 2.0D) * Math.sin(deltaLongitude / 2.0D);
        // The min stops rounding from pushing the root above 1 near antipodal points, where asin
        // would return NaN.
        return 2.0D * EARTH_RADIUS * Math.asin(Math.min(1.0D, Math.sqrt(haversine)));
    }

    public static double mercatorTileX(double longitude, int zoom) {
        return (longitude + 180.0D) / 360.0D * (1 << zoom);
    }

    public static double mercatorTileY(double latitude, int zoom) {
        double clamped = clamp(latitude, -WEB_MERCATOR_MAX_LATITUDE, WEB_MERCATOR_MAX_LATITUDE);
        double radians = Math.toRadians(clamped);
        // Fraction of map height from the top: latitude 0 gives log(1) = 0, so y = 0.5.
        double y = (1.0D - Math.log(Math.tan(radians) + 1.0D / Math.cos(radians)) / Math.PI) / 2.0D;
        return y * (1 << zoom);
    }

    public static double mercatorTileToLongitude(double tileX, int zoom) {
        return tileX / (1 << zoom) * 360.0D - 180.0D;
    }

    public static double mercatorTileToLatitude(double tileY, int zoom) {
        double n = Math.PI - (2.0D * Math.PI * tileY) / (1 << zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static double mercatorPixelSize(double latitude, int zoom) {
        double clamped = clamp(latitude, -WEB_MERCATOR_MAX_LATITUDE, WEB_MERCATOR_MAX_LATITUDE);
        // Metres per pixel, halving with each zoom level and shrinking by the cosine of latitude.
        return WEB_MERCATOR_ZOOM0_RESOLUTION * Math.cos(Math.toRadians(clamped)) / (1 << zoom);
    }

    public static String format(double latitude, double longitude) {
        // Locale.ROOT keeps a dot as the decimal mark; (-33.5, 151.25) gives 33.5000°S 151.2500°E,
        // and zero prints N or E.
        return String.format(Locale.ROOT, "%.4f°%s %.4f°%s",
                Math.abs(latitude), latitude < 0.0D ? "S" : "N",
                Math.abs(longitude), longitude < 0.0D ? "W" : "E");
    }
}
