/*
 * Decodes EarthChunkGenerator through its codec at 1:10 with true heights and fills one chunk at
 * 0,0 from uniform elevation tiles. Each test serves them around a different zoom-8 column. The
 * tests check the filled blocks and heightmaps, the distant-view column queries at two detail
 * levels, and how structures laid out against the vanilla surface are moved onto the real ground.
 * The last test makes a failing tile server defer the chunk. The tiles come from the shared
 * TestGame.TILES server, so that failure pauses tile reading for other tests until it passes.
 */
package dev.galvimex.cubicearth.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.galvimex.bettercubicchunks.api.GenerationDeferredException;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.cubicearth.TestGame;
import dev.galvimex.cubicearth.TestTiles;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import com.mojang.datafixers.util.Either;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.IglooStructure;
import org.junit.jupiter.api.Test;

/** Earth terrain: a generator decoded through its registered codec fills chunks from the served tiles. */
class EarthChunkGeneratorTest {

    /** A generator at scale 10 with true heights, its origin at the centre of zoom-8 tile (tx, ty). */
    private static EarthChunkGenerator generator(int tx, int ty) {
        // ty + 0.5 and tx + 0.5 are the tile's centre in zoom-8 Mercator tile coordinates.
        double lat = GeoMath.mercatorTileToLatitude(ty + 0.5, 8), lon = GeoMath.mercatorTileToLongitude(tx + 0.5, 8);
        // With caves and tree cover off and roughness 0, a uniform tile gives a flat, predictable
        // column of blocks.
        return TestGame.decode(EarthChunkGenerator.CODEC, """
                {"settings": {"scale": 10, "vertical_exaggeration": 1, "detail": 8, "caves": false,
                  "tree_cover": false, "terrain_roughness": 0, "origin": {"latitude": %s, "longitude": %s}},
                 "surface": "minecraft:overworld"}""".formatted(lat, lon));
    }

    private static ChunkAccess fill(EarthChunkGenerator generator) {
        // The height accessor starts at -64 with 384 rows, so Y runs from -64 to 319.
        ChunkAccess chunk = new ProtoChunk(new ChunkPos(0, 0), LevelHeightAccessor.create(-64, 384));
        // join blocks until the fill completes, so the chunk is fully built when returned.
        generator.fillFromNoise(Blender.empty(), null, new StructureManager(), chunk).join();
        return chunk;
    }

    @Test
    void fillFromNoiseBuildsTheServedHeightsAndSea() {
        TestGame.TILES.around(TileLayer.ELEVATION, GeoMath.mercatorTileToLatitude(90.5, 8),
                GeoMath.mercatorTileToLongitude(133.5, 8), 8, 1, TestTiles.elevation((x, y) -> 500));
        EarthChunkGenerator land = generator(133, 90);
        ChunkAccess chunk = fill(land);
        // 500 m at scale 10 with no exaggeration is 50 blocks above the sea surface at Y 62, so
        // stone reaches 112 and air starts at 113.
        assertTrue(chunk.getBlockState(new BlockPos(8, 112, 8)).is(Blocks.STONE));
        assertTrue(chunk.getBlockState(new BlockPos(8, 113, 8)).is(Blocks.AIR));
        assertTrue(chunk.getBlockState(new BlockPos(8, -10, 8)).is(Blocks.DEEPSLATE));
        assertTrue(chunk.getBlockState(new BlockPos(8, -64, 8)).is(Blocks.BEDROCK));
        // Both worldgen heightmaps must match getBaseHeight, so height queries made without the
        // chunk agree with what the filled chunk records.
        for (Heightmap.Types type : new Heightmap.Types[]{Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG}) {
            assertEquals(land.getBaseHeight(8, 8, type, chunk, null),
                    chunk.getOrCreateHeightmapUnprimed(type).getFirstAvailable(8, 8));
        }

        TestGame.TILES.around(TileLayer.ELEVATION, GeoMath.mercatorTileToLatitude(90.5, 8),
                GeoMath.mercatorTileToLongitude(140.5, 8), 8, 1, TestTiles.elevation((x, y) -> -300));
        // A -300 m tile gives water up to Y 62; WORLD_SURFACE_WG counts water, so its first free
        // block is 63.
        ChunkAccess sea = fill(generator(140, 90));
        assertTrue(sea.getBlockState(new BlockPos(8, 62, 8)).is(Blocks.WATER));
        assertTrue(sea.getBlockState(new BlockPos(8, 63, 8)).is(Blocks.AIR));
        assertEquals(63, sea.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG).getFirstAvailable(8, 8));
    }

    @Test
    void distantViewAnswersColumnsAtFullAndCoarseDetail() {
        double lat = GeoMath.mercatorTileToLatitude(90.5, 8), lon = GeoMath.mercatorTileToLongitude(175.5, 8);
        // Every zoom from 3 to 8 is served, so the coarse query below finds data too.
        for (int zoom = 3; zoom <= 8; zoom++) {
            TestGame.TILES.around(TileLayer.ELEVATION, lat, lon, zoom, 1, TestTiles.elevation((x, y) -> 500));
        }
        EarthChunkGenerator land = generator(175, 90);
        LodSurfaceSource.Column fine = new LodSurfaceSource.Column();
        assertTrue(land.lodColumn(8, 8, 0, fine));
        // On dry land the column's water equals its ground, the first free block above the top
        // stone at 112.
        assertEquals(113, fine.ground);
        assertEquals(113, fine.water);

        // Loads the coarse data for a 1024-block square around the origin before the detail-4
        // query, which must then succeed.
        land.lodPrefetch(-512, -512, 512, 512, 4);
        LodSurfaceSource.Column coarse = new LodSurfaceSource.Column();
        assertTrue(land.lodColumn(8, 8, 4, coarse));
        assertEquals(113, coarse.ground);
        assertFalse(coarse.outside);
        // Coarse and fine reads of the same flat column must share the same biome holder.
        assertSame(fine.biome, coarse.biome);

        int[] heights = land.lodHeightRange(), extent = land.lodExtent();
        // The height range must reach below sea level and above the 113 ground.
        assertTrue(heights[0] < 63 && heights[1] > 113);
        // The first two bounds lie below zero and the last two above it, so the map reaches both
        // ways on each axis.
        assertTrue(extent[0] < 0 && extent[1] < 0 && extent[2] > 0 && extent[3] > 0);
    }

    @Test
    void structuresArePlacedInTheVanillaFrameAndMovedOntoTheTerrain() {
        TestGame.TILES.around(TileLayer.ELEVATION, GeoMath.mercatorTileToLatitude(90.5, 8),
                GeoMath.mercatorTileToLongitude(185.5, 8), 8, 1, TestTiles.elevation((x, y) -> 500));
        EarthChunkGenerator land = generator(185, 90);
        // Only the generator and chunk position are given, and that is all relocate needs here.
        Structure.GenerationContext context = new Structure.GenerationContext(null, land, null, null, null, null, 0,
                new ChunkPos(0, 0), null, null);
        // A one-element array lets the lambda record the height it saw.
        int[] vanillaSurface = new int[1];
        // relocate runs the layout with a framed context whose height accessor yields vanilla's
        // surface, then shifts the resulting stub by the gap to the real ground.
        Optional<Structure.GenerationStub> placed = EarthStructures.relocate(null, context, land, framed -> {
            vanillaSurface[0] = land.getBaseHeight(8, 8, Heightmap.Types.WORLD_SURFACE_WG, framed.heightAccessor(), null);
            return Optional.of(new Structure.GenerationStub(new BlockPos(8, vanillaSurface[0], 8),
                    new Either<>(null, new StructurePiecesBuilder())));
        });
        // ground at Y 112 is 48 above vanilla's surface of 64
        assertEquals(EarthChunkGenerator.VANILLA_SURFACE + 1, vanillaSurface[0]);
        // Following that shift, the stub placed at VANILLA_SURFACE + 1 moves up by 48 to 113.
        assertEquals(113, placed.orElseThrow().position().getY());

        // an igloo's pieces are moved one by one, their templates with their boxes
        TemplatePiece igloo = new TemplatePiece(new BlockPos(8, 64, 8));
        // The builder returns the igloo piece, so relocate gets a piece list to move, not just a
        // start position.
        StructurePiecesBuilder pieces = new StructurePiecesBuilder() {
            @Override
            public PiecesContainer build() {
                return new PiecesContainer(List.of(igloo));
            }
        };
        // The stub for an IglooStructure starts at Y 64, and its piece must move with it.
        EarthStructures.relocate(new IglooStructure(), context, land, framed -> Optional.of(
                new Structure.GenerationStub(new BlockPos(8, 64, 8), new Either<>(null, pieces))));
        // 64 + 48 = 112 for both the box and the template; without the move override the template
        // would stay at 64.
        assertEquals(112, igloo.getBoundingBox().minY());
        assertEquals(112, igloo.template.getY());
    }

    /** A piece placed from a template, which moves with the piece as in the game's template pieces. */
    private static final class TemplatePiece extends StructurePiece {
        /**
         * Kept apart from the bounding box, so the test can see whether relocation moved the
         * template as well.
         */
        BlockPos template;

        TemplatePiece(BlockPos template) {
            super(new BoundingBox(template.getX(), template.getY(), template.getZ(),
                    template.getX() + 6, template.getY() + 4, template.getZ() + 6));
            this.template = template;
        }

        @Override
        public void move(int dx, int dy, int dz) {
            // super.move shifts the bounding box; the next line applies the same offset to the
            // template.
            super.move(dx, dy, dz);
            template = new BlockPos(template.getX() + dx, template.getY() + dy, template.getZ() + dz);
        }
    }

    @Test
    void unavailableMapDataDefersTheChunk() throws Exception {
        // Every request whose path starts with the zoom-8 column 150 gets status 500 with no body.
        TestGame.TILES.server().createContext("/elevation/8/150/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // The fill must end in a deferral rather than build the chunk without elevation.
        assertThrows(GenerationDeferredException.class, () -> fill(generator(150, 90)));
        // the layer pauses after the failure: let it pass before other tests read tiles
        Thread.sleep(2_100);
    }
}
