/*
 * Tests CubeProjection, which maps face coordinates to latitude and longitude through toGeo, and
 * back to a face and its coordinates through fromGeo. The results come through caller-supplied
 * arrays, and both methods return a boolean. A point is checked by great-circle distance, so no
 * test depends on how longitude is written at the poles or at ±180. The constructor takes the
 * centre latitude and longitude, a rotation in degrees and a coverage in degrees, and the tests
 * show coverage clamped to 10 to 180.
 */
package dev.galvimex.cubicearth.core.geo;

import static dev.galvimex.cubicearth.core.geo.CubeProjection.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Covers {@link CubeProjection}: where each face lies, face point round trips, tie-breaking and coverage. */
class CubeProjectionTest {

    /**
     * One quarter of a great circle in metres is the distance from the centre to a point 90° away.
     */
    private static final double QUARTER_TURN_M = Math.PI / 2 * GeoMath.EARTH_RADIUS;

    private static void assertAt(double lat, double lon, double[] actual, String what) {
        // A tolerance of one metre on the distance lets points such as longitude 180 and -180
        // count as equal.
        assertEquals(0, GeoMath.distance(lat, lon, actual[0], actual[1]), 1.0, what);
    }

    @Test
    void facesLieAroundTheCentreInTheirOrder() {
        CubeProjection cube = new CubeProjection(1000, 0, 0, 0, 180);
        double[] geo = new double[2];
        // The table is indexed by face constant, so UP must be 0, NORTH must be 5, and the faces
        // must be numbered in between in this order. With coverage 180 the down face is the
        // antipode, east and west lie at longitudes ±90, and south and north are the poles.
        double[][] expected = {{0, 0}, {0, 180}, {0, 90}, {0, -90}, {-90, 0}, {90, 0}};
        // The constructor's 1000 has the face size slot here, and every test passes the same
        // value.
        for (int face = UP; face <= NORTH; face++) {
            assertTrue(cube.toGeo(face, 0, 0, geo));
            assertAt(expected[face][0], expected[face][1], geo, "face " + face);
        }
        // a rotation turns every bearing: east of the centre becomes south-east at 45°
        new CubeProjection(1000, 0, 0, 45, 180).toGeo(EAST, 0, 0, geo);
        assertAt(-45, 90, geo, "rotated east face");
    }

    /**
     * The asserts show the axes: y is up/down, x is east/west and z is south/north. Where y ties
     * with another axis, up/down wins, and where x ties with z, east/west wins.
     */
    @Test
    void faceOfBreaksTiesTowardUpDownThenEastWest() {
        // The zero vector falls to UP.
        assertEquals(UP, CubeProjection.faceOf(0, 0, 0));
        assertEquals(UP, CubeProjection.faceOf(1, 1, 1));
        assertEquals(DOWN, CubeProjection.faceOf(0, -1, 1));
        assertEquals(EAST, CubeProjection.faceOf(1, 0, 1));
        assertEquals(WEST, CubeProjection.faceOf(-1, 0, -1));
        assertEquals(SOUTH, CubeProjection.faceOf(0.2, 0.1, 0.5));
        assertEquals(NORTH, CubeProjection.faceOf(0.2, -0.1, -0.5));
    }

    @Test
    void toGeoThenFromGeoReturnsTheFacePoint() {
        double[] geo = new double[2];
        double[] back = new double[3];
        // Points up to 950 from a face centre, with both signs, are sampled in each quadrant.
        double[][] points = {{300, -200}, {-700, 650}, {950, 10}};
        for (double coverage : new double[] {180, 90}) {
            CubeProjection cube = new CubeProjection(1000, 46.6863, 7.8632, 30, coverage);
            for (int face = UP; face <= NORTH; face++) {
                for (double[] p : points) {
                    String what = "coverage " + coverage + " face " + face + " at " + p[0] + "," + p[1];
                    assertTrue(cube.toGeo(face, p[0], p[1], geo), what);
                    assertTrue(cube.fromGeo(geo[0], geo[1], back), what);
                    // fromGeo returns the face number as a double in back[0], then the two face
                    // coordinates.
                    assertEquals(face, (int) back[0], what);
                    assertEquals(p[0], back[1], 1e-6, what);
                    assertEquals(p[1], back[2], 1e-6, what);
                }
            }
        }
    }

    @Test
    void coverageBoundsHowFarTheCubeReaches() {
        double[] out = new double[3];
        // At the equator a longitude difference equals the angle from the centre, so 80 is within
        // a 90° coverage and 100 is outside it.
        CubeProjection hemisphere = new CubeProjection(1000, 0, 0, 0, 90);
        assertTrue(hemisphere.fromGeo(0, 80, out));
        assertFalse(hemisphere.fromGeo(0, 100, out));
        // the down face's centre is the farthest point: a quarter turn from the centre
        assertTrue(hemisphere.toGeo(DOWN, 0, 0, out));
        assertEquals(QUARTER_TURN_M, GeoMath.distance(0, 0, out[0], out[1]), 1.0);
        // coverage is clamped to [10, 180]
        CubeProjection tiny = new CubeProjection(1000, 0, 0, 0, 5);
        assertTrue(tiny.fromGeo(0, 9.9, out));
        assertFalse(tiny.fromGeo(0, 10.5, out));
        // A coverage of 400 behaves as 180, so the down face's centre is the antipode, two quarter
        // turns away.
        assertTrue(new CubeProjection(1000, 0, 0, 0, 400).toGeo(DOWN, 0, 0, out));
        assertEquals(2 * QUARTER_TURN_M, GeoMath.distance(0, 0, out[0], out[1]), 1.0);
    }
}
