/*
 * Tests the collage layout file and the mapping between block positions and geographic points.
 * Layouts come either from a registry keyed by id or from a JSON file, which is read leniently and
 * refused when a region is malformed. The mapping test places two regions far apart, one scaled
 * and one rotated and mirrored. It checks that toBlock and toGeo invert each other inside each
 * region and report failure outside both.
 */
package dev.galvimex.cubicearth.core.collage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.galvimex.cubicearth.core.geo.GeoMath;

/** Covers {@link CollageLayout} loading and refusals, and {@link Collage}'s block ↔ geo mapping. */
class CollageTest {

    /**
     * A fresh directory for each test holds the layout file.
     */
    @TempDir
    Path dir;

    /**
     * A region 40 by 30 km around the given point, placed at block (x, z), with its other fields
     * left at their defaults.
     */
    private static CollageLayout.Region region(double lat, double lon, double x, double z) {
        CollageLayout.Region region = new CollageLayout.Region();
        region.center = new double[] {lat, lon};
        region.size_km = new double[] {40, 30};
        region.at = new double[] {x, z};
        return region;
    }

    private CollageLayout read(String json) throws IOException {
        Path file = dir.resolve("layout.json");
        Files.writeString(file, json);
        return CollageLayout.read(file);
    }

    @Test
    void loadPrefersRegisteredLayoutsAndReadParsesAFile() throws IOException {
        CollageLayout layout = new CollageLayout(); // registered layouts are not checked
        CollageLayout.register("cubicearth_test:registered", layout);
        // A registered layout comes back as the same object. Ids that were never registered, with
        // or without a namespace, and a blank id all give null.
        assertSame(layout, CollageLayout.load("cubicearth_test:registered"));
        assertNull(CollageLayout.load("cubicearth_test:unknown"));
        assertNull(CollageLayout.load("unknown"));
        assertNull(CollageLayout.load(" "));

        // The file uses a comment, unquoted keys and single quotes, all of which the reader
        // accepts.
        CollageLayout parsed = read("""
                // hand-written, so lenient
                { name: 'alps', spawn: [10, -20],
                  regions: [ { name: 'Oberland', center: [46.6863, 7.8632], size_km: [40, 30],
                               at: [100, 200], scale: 2 } ] }
                """);
        assertEquals("alps", parsed.name);
        CollageLayout.Region region = parsed.regions.get(0);
        assertEquals(46.6863, region.center[0]);
        assertEquals(2, region.scale);
        // omitted fields keep their defaults
        assertEquals(8, region.margin_km);
        assertEquals(1, region.mountains);
        assertEquals(2500, region.sink_m);
    }

    @Test
    void readRefusesMissingOrOutOfRangeFields() {
        String fine = "center: [46, 7], size_km: [40, 30], at: [0, 0]";
        // Each JSON below is refused with IllegalArgumentException: no regions, an empty list, a
        // missing at, and a centre of three numbers or of one. So are a second region without a
        // centre, a zero or negative size, a scale of zero or NaN, and a negative margin. The JSON
        // itself is the failure message.
        for (String json : List.of(
                "{}",
                "{regions: []}",
                "{regions: [{center: [46, 7], size_km: [40, 30]}]}",
                "{regions: [{center: [46, 7, 0], size_km: [40, 30], at: [0, 0]}]}",
                "{regions: [{center: [46], size_km: [40, 30], at: [0, 0]}]}",
                "{regions: [{" + fine + "}, {size_km: [40, 30], at: [0, 0]}]}",
                "{regions: [{center: [46, 7], size_km: [0, 30], at: [0, 0]}]}",
                "{regions: [{center: [46, 7], size_km: [40, -1], at: [0, 0]}]}",
                "{regions: [{" + fine + ", scale: 0}]}",
                "{regions: [{" + fine + ", scale: NaN}]}",
                "{regions: [{" + fine + ", margin_km: -1}]}")) {
            assertThrows(IllegalArgumentException.class, () -> read(json), json);
        }
    }

    @Test
    void blocksAndPlacesMapBothWaysThroughEachRegion() {
        CollageLayout layout = new CollageLayout();
        // The two regions sit tens of thousands of blocks apart, so each tested point lies near
        // only one of them.
        CollageLayout.Region oberland = region(46.6863, 7.8632, 1000, -500);
        oberland.scale = 2;
        CollageLayout.Region fuji = region(35.3606, 138.7274, 50_000, 50_000);
        fuji.rotation = 30;
        fuji.mirror = true;
        layout.regions = List.of(oberland, fuji);
        Collage collage = new Collage(layout);
        // The output arrays, the scratch array and the hits buffer are reused across every call.
        double[] geo = new double[2], block = new double[2], scratch = new double[2];
        Collage.Hit[] hits = Collage.hits();
        for (CollageLayout.Region r : layout.regions) {
            // Each region's geographic centre maps to its at position and back, to within
            // rounding.
            assertTrue(collage.toBlock(r.center[0], r.center[1], block, scratch));
            assertEquals(r.at[0], block[0], 1e-6);
            assertEquals(r.at[1], block[1], 1e-6);
            assertTrue(collage.toGeo(r.at[0], r.at[1], geo, hits, scratch));
            assertEquals(r.center[0], geo[0], 1e-9);
            assertEquals(r.center[1], geo[1], 1e-9);
            // off the centre, through the rotation and the mirror, and back
            assertTrue(collage.toGeo(r.at[0] + 1000, r.at[1] + 300, geo, hits, scratch));
            assertTrue(collage.toBlock(geo[0], geo[1], block, scratch));
            assertEquals(r.at[0] + 1000, block[0], 1e-6);
            assertEquals(r.at[1] + 300, block[1], 1e-6);
        }
        // 1000 blocks east at 2 m a block is 2 km east; mirrored, east of the block grid is west
        collage.toGeo(2000, -500, geo, hits, scratch);
        // The distance is checked to within 20 m of the expected 2000 m. The longitude grows
        // eastward for the unmirrored region.
        assertEquals(2000, GeoMath.distance(46.6863, 7.8632, geo[0], geo[1]), 20);
        assertTrue(geo[1] > 7.8632);
        // For the mirrored region, moving east in blocks lowers the longitude.
        collage.toGeo(51_000, 50_000, geo, hits, scratch);
        assertTrue(geo[1] < 138.7274);
        // outside every region
        assertFalse(collage.toGeo(-100_000, 0, geo, hits, scratch));
        assertFalse(collage.toBlock(0, -100, block, scratch));
    }
}
