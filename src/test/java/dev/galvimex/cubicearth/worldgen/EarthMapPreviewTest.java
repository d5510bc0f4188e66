/*
 * Serves uniform elevation at zooms 1 to 7 around a zoom-7 tile, then asks an EarthMapPreview for
 * the column under that tile's centre. The tile centre's longitude and latitude are converted to
 * block X and Z first. A 1500 m tile must read as land whose water equals its ground, and a -2000
 * m tile as sea whose water is above its ground.
 */
package dev.galvimex.cubicearth.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.TestTiles;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.Test;

/** The Customize screen's map: whole-Earth columns from the served tiles. */
class EarthMapPreviewTest {

    private static void serve(int tx, int metres) {
        // Row 60.5 and column tx + 0.5 give the zoom-7 tile's centre, shared by both tests' tiles.
        double lat = GeoMath.mercatorTileToLatitude(60.5, 7), lon = GeoMath.mercatorTileToLongitude(tx + 0.5, 7);
        // Every zoom from 1 to 7 is served, so the whole-Earth preview finds data at whichever of
        // them it reads.
        for (int zoom = 1; zoom <= 7; zoom++) {
            TestGame.TILES.around(TileLayer.ELEVATION, lat, lon, zoom, 0, TestTiles.elevation((x, y) -> metres));
        }
    }

    @Test
    void lodColumnAnswersLandAndSeaFromServedTiles() {
        serve(20, 1500);
        // Every biome lookup returns this one plains holder, so the test needs no biome registry.
        Holder<Biome> plains = new Holder.Reference<>(Biomes.PLAINS, new Biome(0.8f));
        EarthMapPreview preview = new EarthMapPreview(biome -> plains);
        double lat = GeoMath.mercatorTileToLatitude(60.5, 7);
        LodSurfaceSource.Column land = new LodSurfaceSource.Column();
        // The block coordinates are cast to int, which truncates toward zero.
        assertTrue(preview.lodColumn((int) preview.blockX(GeoMath.mercatorTileToLongitude(20.5, 7)),
                (int) preview.blockZ(lat), 6, land));
        assertTrue(land.ground > 63, "ground " + land.ground);
        // On dry land the water level equals the ground, as in the chunk generator's own columns.
        assertEquals(land.ground, land.water);
        assertFalse(land.outside);

        serve(90, -2000);
        LodSurfaceSource.Column sea = new LodSurfaceSource.Column();
        assertTrue(preview.lodColumn((int) preview.blockX(GeoMath.mercatorTileToLongitude(90.5, 7)),
                (int) preview.blockZ(lat), 6, sea));
        // Over the -2000 m tile the water surface must lie above the sea floor.
        assertTrue(sea.water > sea.ground, sea.water + " over " + sea.ground);
    }
}
