/*
 * Runs every ProjectionType through the same checks. Each is created at a centre, and its forward
 * and inverse are used through caller-supplied arrays. The checks cover where the centre maps,
 * which way the axes run, round trips near the centre and across the antimeridian, and lookup by
 * id.
 */
package dev.galvimex.cubicearth.core.geo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Covers every {@link ProjectionType}: origin at (0, 0), orientation, round trips near the origin, and byId. */
class ProjectionTest {

    /**
     * A tolerance of 1e-7 degrees is about a centimetre on the ground.
     */
    private static void assertRoundTrip(Projection projection, String id, double lat, double lon) {
        double[] xy = new double[2];
        double[] back = new double[2];
        assertTrue(projection.forward(lat, lon, xy), id);
        assertTrue(projection.inverse(xy[0], xy[1], back), id);
        assertEquals(lat, back[0], 1e-7, id);
        assertEquals(lon, back[1], 1e-7, id);
    }

    @Test
    void everyTypeMapsItsCentreToZeroAndRoundTripsNearbyPoints() {
        double lat0 = 46.6863, lon0 = 7.8632;
        double[] xy = new double[2];
        for (ProjectionType type : ProjectionType.values()) {
            Projection projection = type.create(lat0, lon0);
            assertTrue(projection.forward(lat0, lon0, xy), type.id());
            assertEquals(0, xy[0], 1e-6, type.id());
            assertEquals(0, xy[1], 1e-6, type.id());
            // x runs east and y north
            projection.forward(lat0, lon0 + 1, xy);
            assertTrue(xy[0] > 50_000 && Math.abs(xy[1]) < 2_000, type.id());
            projection.forward(lat0 + 1, lon0, xy);
            // One degree of latitude is about 111 km. Along the centre meridian, x must stay at
            // zero.
            assertTrue(xy[1] > 80_000 && Math.abs(xy[0]) < 1e-6, type.id());
            assertRoundTrip(projection, type.id(), 47.5, 9.0);
            assertRoundTrip(projection, type.id(), 45.1, 6.2);
            assertRoundTrip(projection, type.id(), 48.0, lon0);
        }
    }

    @Test
    void everyTypeRoundTripsAcrossTheAntimeridian() {
        for (ProjectionType type : ProjectionType.values()) {
            Projection projection = type.create(-17.7, 178.5);
            double[] xy = new double[2];
            // Longitude -179.5 is 2° east of 178.5. At latitude -17 that is about 212 km, which is
            // inside the bound of 0 to 250 km.
            projection.forward(-17.0, -179.5, xy);
            // two degrees east of the centre, not 358 degrees west
            assertTrue(xy[0] > 0 && xy[0] < 250_000, type.id());
            assertRoundTrip(projection, type.id(), -17.0, -179.5);
        }
    }

    @Test
    void byIdFindsEveryTypeIgnoringCaseAndRejectsOthers() {
        for (ProjectionType type : ProjectionType.values()) {
            assertSame(type, ProjectionType.byId(type.id()));
        }
        // Case is ignored but the underscore is not: "equal earth" with a space fails, as do
        // unknown ids and null.
        assertSame(ProjectionType.EQUAL_EARTH, ProjectionType.byId("Equal_Earth"));
        assertThrows(IllegalArgumentException.class, () -> ProjectionType.byId("robinson"));
        assertThrows(IllegalArgumentException.class, () -> ProjectionType.byId("equal earth"));
        assertThrows(IllegalArgumentException.class, () -> ProjectionType.byId(null));
    }
}
