/*
 * Builds processed terrain tiles through TerrainTileBuilder.build from tiles that TestTiles
 * serves, and checks the static ice-sheet helpers and SimplexNoise. Two neighbouring tiles must
 * give equal values in the cells their aprons share. A tile of deep sea is open sea, and a tile
 * with no data is dry land at zero. The noise must repeat for the same seed, stay within ±1,
 * change smoothly and differ between seeds.
 */
package dev.galvimex.cubicearth.core.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.cubicearth.TestTiles;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.data.TileRepository;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Processed tiles: seamless aprons across a tile border, open sea, the ice sheets; and the noise the terrain adds. */
class TerrainTileBuilderTest {

    @TempDir
    Path dir;

    @Test
    void neighbourTilesAgreeOnTheirSharedCells() {
        try (TestTiles tiles = new TestTiles(dir.resolve("served"));
             TileRepository repository = tiles.repository(dir.resolve("cache"))) {
            // a lake across the border of tiles 133 and 134, with sloping land beside it
            tiles.put(TileLayer.ELEVATION, 8, 133, 90, TestTiles.elevation((x, y) -> 300 + x));
            tiles.put(TileLayer.ELEVATION, 8, 134, 90, TestTiles.elevation((x, y) -> 556 + x));
            tiles.put(TileLayer.WATER, 8, 133, 90, TestTiles.water((x, y) -> x > 250 ? 90 : 0));
            tiles.put(TileLayer.WATER, 8, 134, 90, TestTiles.water((x, y) -> x < 10 ? 90 : 0));
            TerrainTileBuilder.Parameters p = new TerrainTileBuilder.Parameters(8, 8, 50, true);
            TerrainTile west = TerrainTileBuilder.build(repository, p, 133, 90);
            TerrainTile east = TerrainTileBuilder.build(repository, p, 134, 90);
            assertTrue(west.hasWater() && east.hasWater());
            // Rows start at -2 and the columns compared reach into the apron, outside 0 to 255.
            // West columns 254 to 256 hold the same cells as east columns -2 to 0.
            for (int y = -2; y < 256; y += 7) {
                for (int k = -2; k < 1; k++) {
                    assertEquals(west.landAt(256 + k, y), east.landAt(k, y));
                    assertEquals(west.occurrence(256 + k, y, 0, 0), east.occurrence(k, y, 0, 0));
                    assertEquals(west.distance(256 + k, y, 0, 0), east.distance(k, y, 0, 0));
                }
            }
            // the water reaches 5 pixels into the west tile and 10 into the east one
            assertEquals(3, west.distance(253, 100, 0, 0), 0.1);
            assertEquals(5, east.distance(5, 100, 0, 0), 0.1);

            // sea all round: open sea; the same tile far from any data: dry land at sea level
            tiles.around(TileLayer.ELEVATION, -40, -30, 8, 1, TestTiles.elevation((x, y) -> -3000));
            int tx = (int) dev.galvimex.cubicearth.core.geo.GeoMath.mercatorTileX(-30, 8);
            int ty = (int) dev.galvimex.cubicearth.core.geo.GeoMath.mercatorTileY(-40, 8);
            assertTrue(TerrainTileBuilder.build(repository, p, tx, ty).isOpenSea());
            // Nothing is served near tile 3/3, so it counts as dry land at height 0.
            TerrainTile empty = TerrainTileBuilder.build(repository, p, 3, 3);
            assertFalse(empty.isOpenSea() || empty.hasWater());
            assertEquals(0, empty.landAt(100, 100));
        }
    }

    @Test
    void iceSheetsAreCorrectedAboveZoomFourOnly() {
        // The asserts show underIceSheet takes zoom, latitude and longitude. At zoom 10 it is true
        // for the two ice-sheet points, false for the two others, and at zoom 4 it is false even
        // at -80.
        assertTrue(TerrainTileBuilder.underIceSheet(10, -80, 0));
        assertTrue(TerrainTileBuilder.underIceSheet(10, 72, -40));
        assertFalse(TerrainTileBuilder.underIceSheet(4, -80, 0));
        assertFalse(TerrainTileBuilder.underIceSheet(10, 64.5, -19));
        assertFalse(TerrainTileBuilder.underIceSheet(10, 46.7, 7.9));
        // withIceSurface gives 2500 for 300 and 2500, and keeps 300 when the second value is -50.
        assertEquals(2500, TerrainTileBuilder.withIceSurface(300, 2500));
        assertEquals(300, TerrainTileBuilder.withIceSurface(300, -50));
    }

    @Test
    void noiseIsSeededBoundedAndContinuous() {
        SimplexNoise a = new SimplexNoise(1), b = new SimplexNoise(2);
        double max = 0, differ = 0;
        for (int i = 0; i < 2000; i++) {
            // The coordinates are millions of units from the origin, so the checks also cover
            // precision far from zero.
            double x = i * 0.37 - 3_000_000.3, y = i * 0.11 + 1_000_000.7;
            double v = a.noise(x, y), w = a.noise(x, y, i * 0.05);
            assertEquals(v, new SimplexNoise(1).noise(x, y));
            assertTrue(Math.abs(v) <= 1 && Math.abs(w) <= 1);
            // A step of 1e-4 moves the value by less than 0.01, which is the continuity check.
            assertTrue(Math.abs(a.noise(x + 1e-4, y) - v) < 0.01);
            max = Math.max(max, Math.abs(v));
            differ = Math.max(differ, Math.abs(v - b.noise(x, y)));
        }
        // A peak above 0.6 shows the range is used, and a gap above 0.5 shows that seeds 1 and 2
        // give different fields.
        assertTrue(max > 0.6 && differ > 0.5, max + " " + differ);
    }
}
