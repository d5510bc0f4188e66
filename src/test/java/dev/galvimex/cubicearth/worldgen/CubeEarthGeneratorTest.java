/*
 * Decodes a cube-planet generator whose Earth settings are centred on a zoom-8 tile with uniform
 * served elevation. It then reads one cell of the UP face and compares its height, water and biome
 * with the terrain's limits and the generator's biome source. A 2000 m land tile and a -1000 m sea
 * tile cover the dry and wet cases.
 */
package dev.galvimex.cubicearth.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeTerrain;
import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.TestTiles;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import org.junit.jupiter.api.Test;

/** The cube planet: the companion mod's cube generator asks the mod's terrain for each face column. */
class CubeEarthGeneratorTest {

    /** A cube generator 2048 blocks wide, half of it solid, showing 20 degrees around zoom-8 tile (tx, 90). */
    private static CubeEarthGenerator cube(int tx, int metres) {
        // Row 90.5 and column tx + 0.5 give the centre of the zoom-8 tile.
        double lat = GeoMath.mercatorTileToLatitude(90.5, 8), lon = GeoMath.mercatorTileToLongitude(tx + 0.5, 8);
        // Every zoom from 4 to 8 is served around the point, so whichever of these the generator
        // reads finds the same elevation.
        for (int zoom = 4; zoom <= 8; zoom++) {
            TestGame.TILES.around(TileLayer.ELEVATION, lat, lon, zoom, 1, TestTiles.elevation((x, y) -> metres));
        }
        return TestGame.decode(CubeEarthGenerator.CODEC, """
                {"settings": {"size": 2048, "fillPercent": 50, "gravity": "face", "gravityCylinderPercent": 50,
                  "caves": true, "trees": true, "edgePercent": 4},
                 "earth": {"terrain_roughness": 0, "origin": {"latitude": %s, "longitude": %s}}, "coverage": 20}"""
                .formatted(lat, lon));
    }

    @Test
    void cellsAnswerHeightsWaterAndBiomesAndTheBiomeSourceFollows() {
        CubeEarthGenerator land = cube(190, 2000);
        CubeTerrain terrain = land.terrain(42);
        CubeTerrain.Cell cell = new CubeTerrain.Cell();
        assertTrue(terrain.cell(CubeFrame.UP, 10, -6, 1, cell));
        assertTrue(cell.height > 0 && cell.height <= terrain.maxHeight(), "height " + cell.height);
        // A dry cell is expected to carry Integer.MIN_VALUE as its water level; the sea cell below
        // expects 0.
        assertEquals(Integer.MIN_VALUE, cell.water);
        assertNotNull(cell.top);
        // The cell's top block sits at solidHalf + height - 1. Shifting by 2 turns block
        // coordinates into quart coordinates, for example x 10 → 2 and z -6 → -2, since the
        // arithmetic shift rounds down.
        int y = land.settings().solidHalf() + cell.height - 1;
        assertSame(cell.biome, land.getBiomeSource().getNoiseBiome(10 >> 2, y >> 2, -6 >> 2, null));

        CubeEarthGenerator sea = cube(100, -1000);
        assertTrue(sea.terrain(42).cell(CubeFrame.UP, 10, -6, 1, cell));
        // Sea cells have negative heights that must still stay at or above the terrain's
        // minHeight.
        assertTrue(cell.height < 0 && cell.height >= sea.terrain(42).minHeight(), "height " + cell.height);
        assertEquals(0, cell.water);
    }
}
