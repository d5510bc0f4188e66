/*
 * Builds EarthTerrain on tiles that TestTiles serves. Before each test a fresh server and tile
 * repository are created, and after each test they are closed. Every test makes its own settings
 * at a chosen centre, optionally with a collage id. It then reads columns by world position or by
 * latitude and longitude, and checks heights, water levels and the sea and shore flags against the
 * numbers the served tiles imply. Geographic points are built from zoom-8 tile pixels through the
 * Mercator helpers.
 */
package dev.galvimex.cubicearth.core.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.cubicearth.TestTiles;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.ClimateGrid;
import dev.galvimex.cubicearth.core.collage.CollageLayout;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.data.TileRepository;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.core.geo.ProjectionType;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EarthTerrain over synthetic served tiles at zoom 8: land, lakes and their shores, basins, missing data, distant columns. */
class EarthTerrainTest {

    /**
     * Both the served detail tiles and the settings use this zoom, so a pixel of a served tile
     * lines up with the terrain's sampling.
     */
    private static final int ZOOM = 8;

    @TempDir
    Path dir;

    private TestTiles tiles;
    private TileRepository repository;

    @BeforeEach
    void serve() {
        tiles = new TestTiles(dir.resolve("served"));
        repository = tiles.repository(dir.resolve("cache"));
    }

    @AfterEach
    void stop() {
        // The repository is closed before the server it downloads from.
        repository.close();
        tiles.close();
    }

    /** Scale 10 with true heights: 0.1 block per metre, sea level 63. */
    private EarthTerrain terrain(double lat, double lon) {
        return terrain(lat, lon, "");
    }

    private EarthTerrain terrain(double lat, double lon, String collage) {
        // The collage string is passed straight into the settings. An empty string is the default
        // that the two-argument overload uses.
        EarthSettings settings = new EarthSettings(10, 1, ProjectionType.AZIMUTHAL_EQUIDISTANT, lat, lon,
                Double.NaN, Double.NaN, 63, 0, true, 50, false, false, 0, 0, 1, ZOOM, false, 1, 1,
                EarthSettings.Shape.GLOBE, collage, 0);
        return new EarthTerrain(settings, repository, ClimateGrid.bundled(), 14, 16, -64, 320);
    }

    /** The point at global pixel ({@code px}, {@code py}) of a zoom-8 tile. */
    private static double[] at(int tx, int ty, double px, double py) {
        // Adding a fraction px/256 to the tile index gives a point inside the tile. The result is
        // in latitude, longitude order.
        return new double[]{GeoMath.mercatorTileToLatitude(ty + py / 256, ZOOM),
                GeoMath.mercatorTileToLongitude(tx + px / 256, ZOOM)};
    }

    @Test
    void landTakesItsTileHeightAndMissingTilesGiveSeaLevel() {
        double lat = 46.6863, lon = 7.8632;
        // Tiles are served around the centre at both zoom 8 and zoom 6. The distant-column check
        // below reads the zoom-6 tiles.
        tiles.around(TileLayer.ELEVATION, lat, lon, ZOOM, 1, TestTiles.elevation((x, y) -> 500));
        tiles.around(TileLayer.ELEVATION, lat, lon, 6, 1, TestTiles.elevation((x, y) -> 500));
        EarthTerrain terrain = terrain(lat, lon);
        EarthTerrain.Column column = new EarthTerrain.Column();
        terrain.column(0, 0, column);
        assertEquals(500, column.elevation, 1e-3);
        // 500 m at 0.1 block per metre is 50 blocks over sea level 63, so the top block is at 63 +
        // 50 - 1 = 112.
        assertEquals(63 + 50 - 1, column.terrainY);
        assertFalse(column.hasWater());

        // columns 100 blocks wide read the zoom-6 tiles and agree with the full detail
        EarthTerrain.Column distant = new EarthTerrain.Column();
        assertTrue(terrain.distantColumn(0, 0, 100, distant));
        // Both zooms are flat at 500 m, so the coarse column must land on the same top block.
        assertEquals(column.terrainY, distant.terrainY);

        // 1,000 km south nothing is served
        terrain.column(0, 100_000, column);
        assertEquals(0, column.elevation, 1e-3);
        // With no data the elevation is 0, and the top block sits one below sea level 63.
        assertEquals(62, column.terrainY);
        assertFalse(column.hasWater());
    }

    @Test
    void lakeFromTheWaterLayerStandsAtItsLevelWithADryShore() {
        int tx = 133, ty = 90;
        // |x-128| < 40 marks pixels 89 to 167 in each direction. That square is 400 m and fully
        // covered by water, while the land around it is 500 m.
        tiles.put(TileLayer.ELEVATION, ZOOM, tx, ty, TestTiles.elevation((x, y) ->
                Math.abs(x - 128) < 40 && Math.abs(y - 128) < 40 ? 400 : 500));
        tiles.put(TileLayer.WATER, ZOOM, tx, ty, TestTiles.water((x, y) ->
                Math.abs(x - 128) < 40 && Math.abs(y - 128) < 40 ? 100 : 0));
        double[] centre = at(tx, ty, 128, 128);
        EarthTerrain terrain = terrain(centre[0], centre[1]);
        EarthTerrain.Column column = new EarthTerrain.Column();
        terrain.columnAt(centre[0], centre[1], 0, 0, column);
        assertEquals(400, column.waterLevel);
        // The lake level of 400 m is 40 blocks, so water fills up to 63 + 40 - 1 = 102, and the
        // bed lies below it.
        assertEquals(63 + 40 - 1, column.waterY);
        assertTrue(column.terrainY < column.waterY);
        assertFalse(column.sea);

        // just past the last water pixel (167) the shore keeps the level and stays dry
        double[] shore = at(tx, ty, 168.2, 128);
        terrain.columnAt(shore[0], shore[1], 0, 0, column);
        assertTrue(column.shore);
        assertFalse(column.hasWater());
        assertEquals(400, column.waterLevel);
        // The shore lies between the lake surface block (102) and the full land height block
        // (112).
        assertTrue(column.terrainY >= 63 + 40 - 1 && column.terrainY < 63 + 50 - 1);
    }

    @Test
    void drySeaShoreStaysDryInACollage() {
        int tx = 140, ty = 95;
        // Left of pixel 168 the tile is sea at -20 m, and to the right it is land at 5 m.
        tiles.put(TileLayer.ELEVATION, ZOOM, tx, ty, TestTiles.elevation((x, y) -> x < 168 ? -20 : 5));
        tiles.put(TileLayer.WATER, ZOOM, tx, ty, TestTiles.water((x, y) -> x < 168 ? 100 : 0));
        double[] shore = at(tx, ty, 168.2, 128);
        EarthTerrain.Column column = new EarthTerrain.Column();
        // the dry shore is marked sea, as the sea's level reaches it
        terrain(shore[0], shore[1]).columnAt(shore[0], shore[1], 0, 0, column);
        assertTrue(column.sea && column.shore && !column.hasWater());

        // the same shore at the centre of a collage region is built as land, not as sea
        CollageLayout layout = new CollageLayout();
        CollageLayout.Region region = new CollageLayout.Region();
        region.center = shore;
        region.size_km = new double[]{40, 30};
        region.at = new double[]{0, 0};
        layout.regions = List.of(region);
        // The layout is registered under the same id that the settings name below, and that id is
        // how the terrain finds it.
        CollageLayout.register("cubicearth_test:shore", layout);
        terrain(shore[0], shore[1], "cubicearth_test:shore").column(0, 0, column);
        assertFalse(column.hasWater());
        // A top block of 62 is the first block below sea level 63, with no water above it.
        assertEquals(62, column.terrainY);
    }

    @Test
    void basinKeepsItsLevelAndItsDryGroundBelowZeroIsNotSea() {
        // the Caspian Sea basin (level -28 m)
        int tx = (int) GeoMath.mercatorTileX(51, ZOOM), ty = (int) GeoMath.mercatorTileY(42, ZOOM);
        tiles.put(TileLayer.ELEVATION, ZOOM, tx, ty, TestTiles.elevation((x, y) -> -100));
        // The whole tile is at -100 m, and only its western half is covered by water.
        tiles.put(TileLayer.WATER, ZOOM, tx, ty, TestTiles.water((x, y) -> x < 128 ? 100 : 0));
        double[] water = at(tx, ty, 40, 128);
        EarthTerrain terrain = terrain(water[0], water[1]);
        EarthTerrain.Column column = new EarthTerrain.Column();
        terrain.columnAt(water[0], water[1], 0, 0, column);
        // The level of -28 is not the tile's -100, so the basin's level comes from somewhere other
        // than this tile's elevation. Although it is below zero, it is not marked as sea.
        assertEquals(-28, column.waterLevel);
        assertFalse(column.sea);
        assertTrue(column.terrainY < column.waterY);

        double[] dry = at(tx, ty, 220, 128);
        terrain.columnAt(dry[0], dry[1], 0, 0, column);
        assertFalse(column.hasWater());
        assertFalse(column.sea);
        // The dry half keeps its -100 m elevation and is neither flooded nor marked as sea.
        assertEquals(-100, column.elevation, 1e-3);
    }
}
