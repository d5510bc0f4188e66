/*
 * Maps points on the six faces of a cube to latitude and longitude and back, for a map centred on
 * a chosen point of the globe. toGeo goes face point, gnomonic direction, face-to-global rotation,
 * angle from the up axis and azimuth, then a great-circle walk from the centre; fromGeo runs that
 * chain backwards, picking the face with faceOf and inverting each frame by its transpose. The
 * constructor clamps the centre and coverage and caches the values every conversion shares.
 * metresPerBlock and rimShare reuse the gnomonic first step to report scale and angular distance.
 */
package dev.galvimex.cubicearth.core.geo;

/**
 * The faces of a cube mapped onto the globe. A face point (u, v) is taken
 * gnomonically to a direction from the cube's centre; that direction's angle
 * from the up axis, scaled by {@code coverage / 180}, becomes the great-circle
 * distance from the map centre, and its azimuth plus {@code rotation} the
 * bearing along which that distance is walked.
 */
public final class CubeProjection {

    /**
     * Each face's rotation from its own frame to the global one, row-major
     * 3×3 of exact integers, indexed by face; see {@link CubeProjection#faceOf}.
     */
    private static final int[][] FRAMES = {
        {1, 0, 0, 0, 1, 0, 0, 0, 1},   // up
        {1, 0, 0, 0, -1, 0, 0, 0, -1}, // down
        {0, 1, 0, -1, 0, 0, 0, 0, 1},  // east
        {0, -1, 0, 1, 0, 0, 0, 0, 1},  // west
        {1, 0, 0, 0, 0, -1, 0, 1, 0},  // south
        {1, 0, 0, 0, 0, 1, 0, -1, 0},  // north
    };

    /**
     * Indices into FRAMES; faceOf returns one, and fromGeo stores it as a double in out[0].
     */
    public static final int UP = 0, DOWN = 1, EAST = 2, WEST = 3, SOUTH = 4, NORTH = 5;

    /** Bounds of the great-circle coverage, in degrees. */
    public static final double MIN_COVERAGE = 10.0;
    /**
     * At 180 the stretch is 1: a cube angle equals the real angle, the down pole lands on the
     * centre's antipode, and the cube covers the whole globe.
     */
    public static final double MAX_COVERAGE = 180.0;

    /**
     * Face coordinates run from -half to +half, where the gnomonic angle reaches ±π/4.
     */
    private final double half;
    /** Latitude of the map's centre, in degrees. */
    private final double lat0;
    /** Longitude of the map's centre, in degrees. */
    private final double lon0;
    /** Rotation of the bearings, in degrees. */
    private final double rotation;
    /** Degrees of great circle from the map centre to the down pole of the cube. */
    private final double coverage;
    /** Real radians per cube angle. */
    private final double stretch;
    private final double sinLat0, cosLat0;

    /**
     * @param half the face's half-width, the coordinate u at the wall
     * @param centreLat centre of the map on the globe, in degrees
     * @param centreLon centre of the map on the globe, in degrees
     * @param rotation rotation of the bearings, in degrees
     * @param coverage great-circle degrees covered, clamped to
     *                 [{@link #MIN_COVERAGE}, {@link #MAX_COVERAGE}]
     */
    public CubeProjection(double half, double centreLat, double centreLon, double rotation, double coverage) {
        this.half = half;
        // An out-of-range centre latitude is clamped, not rejected; the longitude is wrapped.
        this.lat0 = GeoMath.clamp(centreLat, -90.0, 90.0);
        this.lon0 = GeoMath.wrapLongitude(centreLon);
        this.rotation = rotation;
        this.coverage = GeoMath.clamp(coverage, MIN_COVERAGE, MAX_COVERAGE);
        // Coverage 90 gives 0.5, so cube angles up to π from the up axis cover only a hemisphere.
        this.stretch = this.coverage / 180.0;
        this.sinLat0 = Math.sin(Math.toRadians(lat0));
        this.cosLat0 = Math.cos(Math.toRadians(lat0));
    }

    public double half() { return half; }

    public double coverage() { return coverage; }

    public double rotation() { return rotation; }

    public double centreLatitude() { return lat0; }

    public double centreLongitude() { return lon0; }

    /** Real metres per block at the map centre. */
    public double metresPerBlockAtCentre() {
        // At the up face's centre a block spans (π/4)/half of cube angle, times stretch, times
        // Earth's mean radius; half 1000 at coverage 180 gives about 5004 m.
        return (Math.PI / 4) * GeoMath.EARTH_RADIUS * stretch / half;
    }

    /** Real metres per block at a face point, the geometric mean of its two axes. */
    public double metresPerBlock(int face, double u, double v) {
        double a = u / half * (Math.PI / 4);
        double b = v / half * (Math.PI / 4);
        double tu = Math.tan(a), tv = Math.tan(b);
        double length = Math.sqrt(1.0 + tu * tu + tv * tv);
        // Each block shifts the gnomonic angle by (π/4)/half on either axis.
        double ddLdu = Math.PI / 4 / half, ddLdv = Math.PI / 4 / half;
        double dfdu = GeoMath.EARTH_RADIUS * ddLdu * stretch * (1.0 + tu * tu) / length;
        // tan's derivative 1 + tan² widens blocks toward the face edges; at u = v = 0 both axes
        // reduce to metresPerBlockAtCentre.
        double dfdv = GeoMath.EARTH_RADIUS * ddLdv * stretch * (1.0 + tv * tv) / length;
        return Math.sqrt(dfdu * dfdv);
    }

    /**
     * (u,v) in {@code face}'s own frame to (latitude, longitude).
     * @param scratch receives {latitude, longitude} in degrees.
     * @return {@code false} if the point lies farther than half a great circle from the map centre.
     */
    public boolean toGeo(int face, double u, double v, double[] scratch) {
        // gnomonic: the face is the tangent plane at unit distance, spanning π/4 each way
        double a = u / half * (Math.PI / 4);
        double b = v / half * (Math.PI / 4);
        // The face sits at unit distance along its own y axis, and tan maps u = ±half to ±1, the
        // face's edges.
        double lx = Math.tan(a), ly = 1.0, lz = Math.tan(b);
        double length = Math.sqrt(lx * lx + ly * ly + lz * lz);
        // Normalised, so dy below is the cosine of the angle from up.
        lx /= length; ly /= length; lz /= length;
        // face frame to global
        int[] m = FRAMES[face];
        double dx = m[0] * lx + m[1] * ly + m[2] * lz;
        double dy = m[3] * lx + m[4] * ly + m[5] * lz;
        double dz = m[6] * lx + m[7] * ly + m[8] * lz;
        // Clamped because rounding can push a unit component just past ±1, where acos gives NaN.
        double p = Math.acos(GeoMath.clamp(dy, -1.0, 1.0)); // angle from the up axis
        // Azimuth runs from global -z toward +x, then turns by the map rotation, which fromGeo
        // subtracts again.
        double bearing = Math.atan2(dx, -dz) + Math.toRadians(rotation);
        // With coverage 90, a direction 120° from up walks 60° of great circle from the centre.
        double delta = p * stretch; // real radians along the great circle
        if (delta > 3.141592654589793) return false; // π plus a hair of tolerance
        destination(bearing, delta, scratch);
        return true;
    }

    /** Great-circle destination off the map centre: (bearing, angular distance) → (lat, lon). */
    private void destination(double bearing, double delta, double[] out) {
        double sin = Math.sin(delta), cos = Math.cos(delta);
        double sinPhi = GeoMath.clamp(
            sinLat0 * cos + cosLat0 * sin * Math.cos(bearing), -1.0, 1.0);
        double phi = Math.asin(sinPhi);
        // Longitude offset of the spherical direct problem, wrapped below as lon0 was.
        double lam = Math.toRadians(lon0) + Math.atan2(
            Math.sin(bearing) * sin * cosLat0, cos - sinLat0 * sinPhi);
        out[0] = Math.toDegrees(phi);
        out[1] = GeoMath.wrapLongitude(Math.toDegrees(lam));
    }

    /**
     * (lat, lon) on the globe to the face it falls on and that face's (u,v),
     * or {@code false} if the point lies beyond the cube's reach.
     * @param out receives {@code face, u, v}.
     */
    public boolean fromGeo(double lat, double lon, double[] out) {
        double phi = Math.toRadians(lat);
        double dLon = Math.toRadians(GeoMath.wrapLongitude(lon - lon0));
        // Spherical law of cosines for the angular distance c, clamped for acos.
        double cosC = GeoMath.clamp(sinLat0 * Math.sin(phi) + cosLat0 * Math.cos(phi) * Math.cos(dLon), -1.0, 1.0);
        double c = Math.acos(cosC);                 // real angular distance off centre
        // With coverage 90, a point 100° from the centre gives p = 200°, past π, so it is off the
        // cube.
        double p = c / stretch;                     // back to the angle from the up axis
        if (p > 3.141592654589793) return false;    // outside the cube's reach
        // At the centre the bearing is undefined, so 0 is used; the direction is straight up
        // whatever the bearing.
        double bearing = c < 1e-12 ? 0.0 : Math.atan2(Math.sin(dLon) * Math.cos(phi),
            cosLat0 * Math.sin(phi) - sinLat0 * Math.cos(phi) * Math.cos(dLon));
        bearing -= Math.toRadians(rotation); // into the map's own zero
        // that direction on the cube surface: global as from the cube's centre
        double sp = Math.sin(p);
        // Rebuilds the direction that toGeo's atan2(dx, -dz) and acos(dy) came from.
        double dx = sp * Math.sin(bearing);
        double dy = Math.cos(p);
        double dz = -sp * Math.cos(bearing);
        int face = faceOf(dx, dy, dz);
        // global to this face's frame: local = rotationᵀ · d
        int[] m = FRAMES[face];
        // The transpose inverts each frame because FRAMES hold rotations.
        double lx = m[0] * dx + m[3] * dy + m[6] * dz;
        double ly = m[1] * dx + m[4] * dy + m[7] * dz;
        double lz = m[2] * dx + m[5] * dy + m[8] * dz;
        if (ly <= 0) return false;                  // on the face's far side
        out[0] = face;
        // atan undoes toGeo's tan: lx equal to ly, a direction on the face's edge, gives π/4 and u
        // = half.
        out[1] = half * Math.atan(lx / ly) / (Math.PI / 4);
        out[2] = half * Math.atan(lz / ly) / (Math.PI / 4);
        return true;
    }

    /** Which face the global direction {dx,dy,dz} falls on. */
    public static int faceOf(double dx, double dy, double dz) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        // Ties go to up or down, then east or west, so cube edges and corners get one definite
        // face; the zero vector gives UP.
        if (ay >= ax && ay >= az) return dy >= 0 ? UP : DOWN;
        if (ax >= az) return dx >= 0 ? EAST : WEST;
        return dz >= 0 ? SOUTH : NORTH;
    }

    /**
     * The angle of a face point's direction from the cube's up axis, as a
     * share of a half turn in [0, 1].
     */
    public double rimShare(int face, double u, double v) {
        double a = u / half * (Math.PI / 4);
        double b = v / half * (Math.PI / 4);
        double lx = Math.tan(a), lz = Math.tan(b), unit = Math.sqrt(lx * lx + 1.0 + lz * lz);
        int[] rot = FRAMES[face];
        // the block's direction from the cube's centre, its up component
        double dy = (rot[3] * lx + rot[4] + rot[5] * lz) / unit;
        // Straight up gives 0, straight down 1; times coverage this is degrees of great circle
        // from the map centre, so 0.5 at coverage 90 is 45°.
        return Math.acos(GeoMath.clamp(dy, -1.0, 1.0)) / Math.PI;
    }
}
