/*
 * Serves a flat 500 m tile and builds a chunk generator and a biome source from the same settings.
 * It then samples quart X from 0 to 399 in steps of 3 along Z 0, 134 columns in all. Near the top
 * block, each quart's biome must be the very holder that lodColumn reports for the column at its
 * centre. At quart Y -10 the cave biomes found are gathered and checked.
 */
package dev.galvimex.cubicearth.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.TestTiles;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.Test;

/** Earth biomes: the column's own biome near the surface, cave biomes deep below it. */
class EarthBiomeSourceTest {

    @Test
    void noiseBiomeIsTheColumnsBiomeAndACaveBiomeDeepBelow() {
        double lat = GeoMath.mercatorTileToLatitude(90.5, 8), lon = GeoMath.mercatorTileToLongitude(170.5, 8);
        TestGame.TILES.around(TileLayer.ELEVATION, lat, lon, 8, 1, TestTiles.elevation((x, y) -> 500));
        String settings = """
                {"scale": 10, "vertical_exaggeration": 1, "detail": 8, "terrain_roughness": 0,
                 "origin": {"latitude": %s, "longitude": %s}}""".formatted(lat, lon);
        EarthChunkGenerator earth = TestGame.earth(settings);
        EarthBiomeSource biomes = TestGame.decode(EarthBiomeSource.CODEC, "{\"settings\": " + settings + "}");

        LodSurfaceSource.Column column = new LodSurfaceSource.Column();
        Set<ResourceKey<Biome>> deep = new HashSet<>();
        for (int quartX = 0; quartX < 400; quartX += 3) {
            // quartX * 4 + 2 is the middle block of the 4-block quart, for example quart 3 → block
            // 14.
            assertTrue(earth.lodColumn(quartX * 4 + 2, 2, 0, column));
            // 500 m at 1:10 puts the top block at Y 112, quart 28
            Holder<Biome> surface = biomes.getNoiseBiome(quartX, 27, 0, null);
            assertSame(column.biome, surface);
            // Quart -10 spans Y -40 to -37, deep below the 112 surface.
            Holder<Biome> cave = biomes.getNoiseBiome(quartX, -10, 0, null);
            // The cast requires the source to return Holder.Reference values so their keys can be
            // collected.
            deep.add(((Holder.Reference<Biome>) cave).key());
        }
        // Across all the samples at least one of the two deep cave biomes must appear.
        assertTrue(deep.contains(Biomes.DEEP_DARK) || deep.contains(Biomes.DRIPSTONE_CAVES), deep.toString());
        // lush caves stay above the deep dark's depth
        assertFalse(deep.contains(Biomes.LUSH_CAVES));
    }
}
