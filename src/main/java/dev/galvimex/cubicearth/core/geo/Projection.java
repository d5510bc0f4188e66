package dev.galvimex.cubicearth.core.geo;

/**
 * A single map projection. Instances are bound to a projection center and are
 * immutable.
 *
 * <p>Working coordinates are planar metres {@code (x east, y north)}. Azimuthal
 * projections are built on the local WGS84 radius of the center latitude.
 *
 * <p><b>Conventions</b>
 * <ul>
 *   <li>Longitude is measured relative to the center longitude and wrapped into
 *       {@code [-180, 180)}.</li>
 *   <li>{@code forward(...)} and {@code inverse(...)} return whether the point is
 *       <em>visible</em> / <em>resolvable</em>. When this is {@code false} the
 *       output is not valid and must not be plotted.</li>
 * </ul>
 */
public abstract class Projection {
    /** Center longitude (degrees); all east/west offsets are relative to it. */
    protected final double lon0;
    protected final double lat0;

    protected Projection(double lat0, double lon0) {
        this.lat0 = lat0;
        this.lon0 = lon0;
    }

    /**
     * Forward mapping. Writes metres into {@code xy} ({@code xy[0]=x, xy[1]=y}).
     *
     * @return {@code true} when the point can be projected.
     */
    public abstract boolean forward(double latitude, double longitude, double[] xy);

    /**
     * Inverse mapping. Writes degrees into {@code latLon}
     * ({@code latLon[0]=latitude, latLon[1]=longitude}).
     *
     * @return {@code true} when the point falls inside the projection's valid image.
     */
    public abstract boolean inverse(double x, double y, double[] latLon);

    /**
     * Horizontal period of the resulting image in metres, or {@code 0} when
     * the projection has no horizontal period.
     */
    public double period() {
        return 0.0;
    }

    protected final double deltaLongitude(double longitude) {
        return Math.toRadians(GeoMath.wrapLongitude(longitude - lon0));
    }

    private static boolean withinATurn(double dLon) {
        return dLon >= -180.000001D && dLon <= 180.000001D;
    }

    // ------------------------------------------------------------------
    // Sphere-based projections
    // ------------------------------------------------------------------

    static final class Equirectangular extends Projection {
        private final double cosStandard;

        Equirectangular(double lat0, double lon0) {
            super(lat0, lon0);
            this.cosStandard = Math.cos(Math.toRadians(GeoMath.clamp(lat0, -70.0D, 70.0D)));
        }

        @Override
        public boolean forward(double latitude, double longitude, double[] xy) {
            xy[0] = GeoMath.EARTH_RADIUS * deltaLongitude(longitude) * cosStandard;
            xy[1] = GeoMath.EARTH_RADIUS * Math.toRadians(latitude - lat0);
            return true;
        }

        @Override
        public boolean inverse(double x, double y, double[] latLon) {
            double latitude = lat0 + Math.toDegrees(y / GeoMath.EARTH_RADIUS);
            double dLon = Math.toDegrees(x / (GeoMath.EARTH_RADIUS * cosStandard));
            latLon[0] = latitude;
            latLon[1] = GeoMath.wrapLongitude(lon0 + dLon);
            return latitude >= -90.0D && latitude <= 90.0D && withinATurn(dLon);
        }

        @Override
        public double period() {
            return 2.0D * Math.PI * GeoMath.EARTH_RADIUS * cosStandard;
        }
    }

    /**
     * Spherical Mercator, true to scale at the center latitude (clamped to
     * ±80°). Latitudes beyond ±89° are not projected.
     */
    static final class Mercator extends Projection {
        private static final double MAX_LATITUDE = 89.0D;
        private final double scale;
        private final double psi0;

        Mercator(double lat0, double lon0) {
            super(lat0, lon0);
            double origin = GeoMath.clamp(lat0, -80.0D, 80.0D);
            this.scale = GeoMath.EARTH_RADIUS * Math.cos(Math.toRadians(origin));
            this.psi0 = psi(origin);
        }

        private static double psi(double latitude) {
            double phi = Math.toRadians(latitude);
            return Math.log(Math.tan((Math.PI / 4.0D) + phi / 2.0D));
        }

        @Override
        public boolean forward(double latitude, double longitude, double[] xy) {
            if (Math.abs(latitude) > MAX_LATITUDE) return false;
            xy[0] = scale * deltaLongitude(longitude);
            xy[1] = scale * (psi(latitude) - psi0);
            return true;
        }

        @Override
        public boolean inverse(double x, double y, double[] latLon) {
            double latitude = Math.toDegrees(Math.atan(Math.sinh(y / scale + psi0)));
            double dLon = Math.toDegrees(x / scale);
            latLon[0] = latitude;
            latLon[1] = GeoMath.wrapLongitude(lon0 + dLon);
            return Math.abs(latitude) <= MAX_LATITUDE && withinATurn(dLon);
        }

        @Override
        public double period() {
            return 2.0D * Math.PI * scale;
        }
    }

    static final class Sinusoidal extends Projection {
        Sinusoidal(double lat0, double lon0) {
            super(lat0, lon0);
        }

        @Override
        public boolean forward(double latitude, double longitude, double[] xy) {
            xy[0] = GeoMath.EARTH_RADIUS * deltaLongitude(longitude) * Math.cos(Math.toRadians(latitude));
            xy[1] = GeoMath.EARTH_RADIUS * Math.toRadians(latitude - lat0);
            return true;
        }

        @Override
        public boolean inverse(double x, double y, double[] latLon) {
            double latitude = lat0 + Math.toDegrees(y / GeoMath.EARTH_RADIUS);
            if (latitude < -90.0D || latitude > 90.0D) return false;
            double cos = Math.cos(Math.toRadians(latitude));
            if (cos < 1.0e-9D) {
                latLon[0] = latitude;
                latLon[1] = lon0;
                return Math.abs(x) < 1.0D;
            }
            double dLon = Math.toDegrees(x / (GeoMath.EARTH_RADIUS * cos));
            latLon[0] = latitude;
            latLon[1] = GeoMath.wrapLongitude(lon0 + dLon);
            return dLon >= -180.0D && dLon <= 180.0D;
        }
    }

    /** Equal Earth polynomial projection. Equal-area. */
    static final class EqualEarth extends Projection {
        private static final double A1 = 1.340264D;
        private static final double A2 = -0.081106D;
        private static final double A3 = 0.000893D;
        private static final double A4 = 0.003796D;
        private static final double M = Math.sqrt(3.0D) / 2.0D;

        private final double y0;

        EqualEarth(double lat0, double lon0) {
            super(lat0, lon0);
            this.y0 = northing(theta(lat0));
        }

        private static double theta(double latitude) {
            return Math.asin(M * Math.sin(Math.toRadians(latitude)));
        }

        private static double northing(double theta) {
            double t2 = theta * theta;
            double t6 = t2 * t2 * t2;
            return theta * (A1 + A2 * t2 + t6 * (A3 + A4 * t2));
        }

        private static double derivative(double theta) {
            double t2 = theta * theta;
            double t6 = t2 * t2 * t2;
            return A1 + 3.0D * A2 * t2 + t6 * (7.0D * A3 + 9.0D * A4 * t2);
        }

        @Override
        public boolean forward(double latitude, double longitude, double[] xy) {
            double theta = theta(latitude);
            double dLon = deltaLongitude(longitude);
            xy[0] = GeoMath.EARTH_RADIUS * dLon * Math.cos(theta) / (M * derivative(theta));
            xy[1] = GeoMath.EARTH_RADIUS * (northing(theta) - y0);
            return true;
        }

        @Override
        public boolean inverse(double x, double y, double[] latLon) {
            double target = y / GeoMath.EARTH_RADIUS + y0;
            double theta = target / A1; // initial estimate
            for (int i = 0; i < 12; i++) {
                double step = (northing(theta) - target) / derivative(theta);
                theta -= step;
                if (Math.abs(step) < 1.0e-12D) break;
            }
            double sin = Math.sin(theta) / M;
            if (sin < -1.0D || sin > 1.0D) return false;
            double latitude = Math.toDegrees(Math.asin(sin));
            double dLon = Math.toDegrees(M * (x / GeoMath.EARTH_RADIUS) * derivative(theta) / Math.cos(theta));
            latLon[0] = latitude;
            latLon[1] = GeoMath.wrapLongitude(lon0 + dLon);
            return dLon >= -180.0D && dLon <= 180.0D;
        }
    }

    // ------------------------------------------------------------------
    // Azimuthal projections
    // ------------------------------------------------------------------

    /**
     * Azimuthal projection centred on {@code lat0}/{@code lon0}. Subclasses
     * supply the radial stretch as a function of the angular distance {@code c}
     * from the centre, and the visibility limit on {@code c}.
     */
    abstract static class Azimuthal extends Projection {
        protected final double radius;
        private final double sin0;
        private final double cos0;

        Azimuthal(double lat0, double lon0) {
            super(lat0, lon0);
            this.radius = GeoMath.localRadius(lat0);
            this.sin0 = Math.sin(Math.toRadians(lat0));
            this.cos0 = Math.cos(Math.toRadians(lat0));
        }

        /** Planar radius for angular distance {@code c}; may be infinite beyond the projection's limit. */
        protected abstract double rho(double c);

        /** Angular distance for planar radius {@code rho}; {@code NaN} when not invertible. */
        protected abstract double angularDistance(double rho);

        @Override
        public boolean forward(double latitude, double longitude, double[] xy) {
            double phi = Math.toRadians(latitude);
            double dLon = deltaLongitude(longitude);
            double sin = Math.sin(phi);
            double cos = Math.cos(phi);

            double cosC = GeoMath.clamp(sin0 * sin + cos0 * cos * Math.cos(dLon), -1.0D, 1.0D);
            double c = Math.acos(cosC);
            double rho = rho(c);
            if (Double.isNaN(angularDistance(rho))) return false;

            double k = c < 1.0e-12D ? 1.0D : rho / Math.sin(c);
            xy[0] = radius * k * cos * Math.sin(dLon);
            xy[1] = radius * k * (cos0 * sin - sin0 * cos * Math.cos(dLon));
            return true;
        }

        @Override
        public boolean inverse(double x, double y, double[] latLon) {
            double x2 = x / radius;
            double y2 = y / radius;
            double rho = Math.hypot(x, y) / radius;

            if (rho < 1.0e-12D) {
                latLon[0] = lat0;
                latLon[1] = GeoMath.wrapLongitude(lon0);
                return true;
            }
            double c = angularDistance(rho);
            if (Double.isNaN(c)) return false;

            double sinC = Math.sin(c);
            double cosC = Math.cos(c);
            double sinLatitude = GeoMath.clamp(cosC * sin0 + y2 * sinC * cos0 / rho, -1.0D, 1.0D);
            double longitude = lon0 + Math.toDegrees(Math.atan2(x2 * sinC, rho * cos0 * cosC - y2 * sin0 * sinC));
            latLon[0] = Math.toDegrees(Math.asin(sinLatitude));
            latLon[1] = GeoMath.wrapLongitude(longitude);
            return true;
        }
    }

    static final class AzimuthalEquidistant extends Projection.Azimuthal {
        AzimuthalEquidistant(double lat0, double lon0) {
            super(lat0, lon0);
        }

        @Override
        protected double rho(double c) {
            return c;
        }

        @Override
        protected double angularDistance(double rho) {
            // Stops just short of the antipode.
            return rho <= 3.1258846903218442D ? rho : Double.NaN;
        }
    }

    // Spherical projections remain bounded below their singular far side.
    static final class Stereographic extends Projection.Azimuthal {
        private static final double MAX_ANGULAR_DISTANCE = Math.toRadians(120.0D);

        Stereographic(double lat0, double lon0) {
            super(lat0, lon0);
        }

        @Override
        protected double rho(double c) {
            return c <= MAX_ANGULAR_DISTANCE ? 2.0D * Math.tan(c / 2.0D) : Double.POSITIVE_INFINITY;
        }

        @Override
        protected double angularDistance(double rho) {
            double c = 2.0D * Math.atan(rho / 2.0D);
            return c <= MAX_ANGULAR_DISTANCE ? c : Double.NaN;
        }
    }

    /** Equal-area azimuthal projection; invalid near the antipode where it folds over itself. */
    static final class LambertAzimuthal extends Projection.Azimuthal {
        LambertAzimuthal(double lat0, double lon0) {
            super(lat0, lon0);
        }

        @Override
        protected double rho(double c) {
            return 2.0D * Math.sin(c / 2.0D);
        }

        @Override
        protected double angularDistance(double rho) {
            // Stop short of the rim, which the antipode maps onto.
            return rho <= 1.99D ? 2.0D * Math.asin(rho / 2.0D) : Double.NaN;
        }
    }
}
