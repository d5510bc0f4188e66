package dev.galvimex.cubicearth.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.TestTiles;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** The world spawn: dry ground near the configured point, or the map origin when the point is off the map. */
class EarthSpawnTest {

    /**
     * A generator at 1:10 centred on zoom-8 tile (tx, 90) in the Atlantic, whose pixels west of {@code coast} are
     * 300 m deep sea and the rest 500 m high land.
     */
    private static EarthChunkGenerator coast(int tx, int coast, String projection, double spawnLatitude) {
        double lat = GeoMath.mercatorTileToLatitude(90.5, 8), lon = GeoMath.mercatorTileToLongitude(tx + 0.5, 8);
        TestGame.TILES.around(TileLayer.ELEVATION, lat, lon, 8, 1, TestTiles.elevation((x, y) -> x < coast ? -300 : 500));
        return TestGame.earth("""
                {"scale": 10, "vertical_exaggeration": 1, "detail": 8, "projection": "%s", "terrain_roughness": 0,
                 "origin": {"latitude": %s, "longitude": %s}, "spawn": {"latitude": %s, "longitude": %s}}"""
                .formatted(projection, lat, lon, spawnLatitude, lon));
    }

    @Test
    void worldSpawnMovesOffTheSeaToTheNearestDryGround() {
        EarthChunkGenerator earth = coast(116, 136, "azimuthal_equidistant", GeoMath.mercatorTileToLatitude(90.5, 8));
        EarthTerrain.Column column = new EarthTerrain.Column();
        earth.world().columnOrEstimate(0, 0, column);
        assertTrue(column.hasWater());

        BlockPos spawn = EarthSpawn.worldSpawn(earth);
        assertTrue(spawn.getX() > 0 && spawn.getX() < 2048, spawn.toShortString());
        earth.world().columnOrEstimate(spawn.getX(), spawn.getZ(), column);
        assertFalse(column.hasWater());
        assertEquals(column.terrainY + 1, spawn.getY());
    }

    @Test
    void playersAppearOnDryGroundAtTheSpawnOrAboveTheWaterWhenThereIsNone() {
        EarthChunkGenerator earth = coast(126, 136, "azimuthal_equidistant", GeoMath.mercatorTileToLatitude(90.5, 8));
        ServerLevel level = new ServerLevel(new MinecraftServer(), null, earth);
        EarthTerrain.Column column = new EarthTerrain.Column();
        earth.world().columnOrEstimate(1000, 40, column);
        assertEquals("1000, " + (column.terrainY + 1) + ", 40",
                EarthSpawn.nearSpawn(earth, level, new BlockPos(1000, 0, 40)).toShortString());
        // far out at sea every try is water: the player stands on the surface above the spawn
        assertEquals("-2000, 63, 0", EarthSpawn.nearSpawn(earth, level, new BlockPos(-2000, 0, 0)).toShortString());
    }

    @Test
    void anUnreachableSpawnPointFallsBackToTheMapOrigin() {
        // Mercator has no north pole: the configured point is off the map
        EarthChunkGenerator earth = coast(121, 0, "mercator", 89.5);
        assertNull(EarthSpawn.columnOf(earth, 89.5, 0));
        assertEquals("0, 113, 0", EarthSpawn.worldSpawn(earth).toShortString());
    }
}
