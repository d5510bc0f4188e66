/*
 * Turns one EarthChunk's column heights into blocks. fill walks the chunk's sections from the
 * bottom to the top of the generation window. It replaces each section that lies wholly in deep
 * rock or wholly in open water with a fresh single-state section, and hands every other section to
 * fillSection, which writes rock and water column by column. When terrain-adapting structures
 * reach a section, Shaping supplies a beardifier density that is added to a height-based falloff,
 * so the ground bends around the structure pieces. Each rock block's kind comes from rock, whose
 * bedrock and deepslate boundaries are scattered by the scatter hash. Once every section is done,
 * the ground and water tops per column are pushed into the two worldgen heightmaps.
 */
package dev.galvimex.cubicearth.worldgen;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;

/**
 * Writes one {@link EarthChunk}'s terrain and water into a chunk's sections and mirrors the
 * resulting surface into the worldgen heightmaps.
 *
 * <p>Sections wholly deep under the terrain or wholly inside open water are replaced by a uniform
 * section; the rest are filled block by block. Sections reached by structures that adapt the
 * terrain are shaped by the structures' beardifier density.
 */
final class EarthFill {

    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    private static final BlockState BEDROCK = Blocks.BEDROCK.defaultBlockState();

    /**
     * Rock at least {@code DEEPSLATE_TO} blocks below the surface is deepslate, rock less than
     * {@code DEEPSLATE_FROM} blocks below it is stone; in between the boundary is scattered per
     * block so it stays ragged.
     */
    private static final int DEEPSLATE_FROM = 56;
    private static final int DEEPSLATE_TO = 64;

    /** Bottom layers of the world that may hold bedrock; the lowest layer always does. */
    private static final int BEDROCK_LAYERS = 5;

    /** Density lost per block above the ground when structures shape a section. */
    private static final double DENSITY_PER_BLOCK = 0.07;

    private EarthFill() {
    }

    /**
     * Fills the part of {@code chunk} that is open for generation and updates its
     * {@code OCEAN_FLOOR_WG} and {@code WORLD_SURFACE_WG} heightmaps.
     */
    static void fill(ChunkAccess chunk, EarthChunk data, StructureManager structures) {
        LevelHeightAccessor window = chunk.getHeightAccessorForGeneration();
        // The writable range is the overlap of the generation window and the chunk's own build
        // range, from bottomY to topY inclusive. An empty overlap leaves the chunk untouched.
        int bottomY = Math.max(window.getMinBuildHeight(), chunk.getMinBuildHeight());
        int topY = Math.min(window.getMaxBuildHeight(), chunk.getMaxBuildHeight()) - 1;
        if (topY < bottomY) {
            return;
        }
        // Bedrock layers count up from the chunk's own lowest block, not from the window's bottom.
        int chunkBottom = chunk.getMinBuildHeight();

        ChunkPos pos = chunk.getPos();
        Shaping shaping = Shaping.of(structures, pos);

        // Highest solid block per column written by structure-shaped sections.
        int[] shapedTop = new int[256];
        // MIN_VALUE marks a column with no structure-shaped solid, so the max at the heightmap
        // step falls back to the terrain height.
        Arrays.fill(shapedTop, Integer.MIN_VALUE);

        LevelChunkSection[] sections = chunk.getSections();
        // Section numbers come from arithmetic shifts, so negative heights floor: y = -1 falls in
        // section -1, whose bottom is -16.
        for (int sy = bottomY >> 4; sy <= topY >> 4; sy++) {
            int sectionBottom = sy << 4;
            int sectionTop = sectionBottom + 15;
            boolean shaped = shaping != null && shaping.reaches(sectionBottom, sectionTop);
            // Unshaped sections wholly above data.maxSurface are skipped. A shaped one is always
            // visited because the beardifier may raise ground above the terrain.
            if (!shaped && sectionBottom > data.maxSurface) {
                continue;
            }
            int index = chunk.getSectionIndexFromSectionY(sy);
            LevelChunkSection section = chunk.getSection(index);

            if (!shaped) {
                // Every block here is more than 64 below the lowest terrain and at least
                // BEDROCK_LAYERS above the chunk bottom, so rock would return DEEPSLATE for each
                // one. One uniform section gives the same blocks without 4096 separate writes.
                if (sectionTop < data.minTerrain - DEEPSLATE_TO && sectionBottom >= chunkBottom + BEDROCK_LAYERS) {
                    sections[index] = uniform(section, DEEPSLATE);
                    continue;
                }
                // In the same way, when data.allWater holds, a section wholly above the highest
                // terrain and at or below the lowest water level would be all water.
                if (data.allWater && sectionBottom > data.maxTerrain && sectionTop <= data.minWater) {
                    sections[index] = uniform(section, WATER);
                    continue;
                }
            }
            // Passing null turns density shaping off even when a Shaping exists, so sections
            // outside its height range get the plain fill.
            fillSection(section, data, pos, sectionBottom, chunkBottom,
                    shaped ? shaping : null, shapedTop);
        }

        // Mirror the surface into the heightmaps so server-side queries see the column.
        Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap world = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Ground is the terrain height clamped to the window top, raised to any higher
                // solid that a shaped section wrote. For example, terrainY 70 and shapedTop 74 give
                // 74. Columns whose ground lies below bottomY are not recorded.
                int ground = Math.max(Math.min(data.terrainY(x, z), topY), shapedTop[z << 4 | x]);
                if (ground >= bottomY) {
                    ocean.update(x, ground, z, STONE);
                    world.update(x, ground, z, STONE);
                }
                int surface = Math.min(data.waterY(x, z), topY);
                // OCEAN_FLOOR_WG only ever gets the ground. WORLD_SURFACE_WG is raised further to
                // the water top when that lies above the ground.
                if (surface >= bottomY && surface > ground) {
                    world.update(x, surface, z, WATER);
                }
            }
        }
    }

    private static LevelChunkSection uniform(LevelChunkSection base, BlockState state) {
        // Builds a new section holding a single block state and reuses the old section's biome
        // container, so the biomes already in the section carry over.
        return new LevelChunkSection(
                new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, state, PalettedContainer.Strategy.SECTION_STATES),
                base.getBiomes());
    }

    /**
     * Writes one section column by column. With shaping, it also records in shapedTop the highest
     * solid it placed per column, which fill later reads for the heightmaps. Only rock and water
     * are ever set; other blocks are left as the section had them.
     */
    private static void fillSection(LevelChunkSection section, EarthChunk data, ChunkPos pos,
            int sectionBottom, int chunkBottom, Shaping shaping, int[] shapedTop) {
        int sectionTop = sectionBottom + 15;
        int originX = pos.getMinBlockX();
        int originZ = pos.getMinBlockZ();

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int groundY = data.terrainY(x, z);
                int surface = data.waterY(x, z);
                int column = z << 4 | x;

                if (shaping == null) {
                    // No structure shaping this section: rock up to the ground, water above it.
                    int top = Math.min(sectionTop, Math.max(groundY, surface));
                    for (int y = sectionBottom; y <= top; y++) {
                        BlockState state = y <= groundY
                                ? rock(originX + x, y, originZ + z, groundY - y, y - chunkBottom)
                                : WATER;
                        // y & 15 turns the world height into the section-local row, also for
                        // negative y: -16 & 15 = 0.
                        section.setBlockState(x, y & 15, z, state, false);
                    }
                    continue;
                }
                // Structure terrain adaptation: every block of the section is decided by density,
                // except those more than 16 blocks under the ground, which are always solid.
                for (int y = sectionBottom; y <= sectionTop; y++) {
                    boolean solid;
                    // Blocks this deep skip the beardifier lookup.
                    if (y <= groundY - 16) {
                        solid = true;
                    } else {
                        // Without structure influence the falloff alone reproduces the plain
                        // terrain: at y = groundY the density is 0.035 (solid) and at groundY + 1
                        // it is -0.035 (empty). A beardifier value of 0.3 at groundY + 3 gives
                        // -0.175 + 0.3 = 0.125, so a block is raised there.
                        double density = (groundY + 0.5 - y) * DENSITY_PER_BLOCK
                                + shaping.at(originX + x, y, originZ + z);
                        solid = density > 0.0;
                    }
                    if (solid) {
                        BlockState state = rock(originX + x, y, originZ + z,
                                Math.max(0, groundY - y), y - chunkBottom);
                        section.setBlockState(x, y & 15, z, state, false);
                        if (y > shapedTop[column]) {
                            shapedTop[column] = y;
                        }
                    } else if (y <= surface) {
                        section.setBlockState(x, y & 15, z, WATER, false);
                    }
                }
            }
        }
    }

    /**
     * Bedrock at the world's bottom, stone near the surface, deepslate deeper down. The boundaries
     * are ragged and deterministic: the scatter is a pure function of position.
     */
    private static BlockState rock(int x, int y, int z, int fromSurface, int fromBottom) {
        // fromBottom 0 is always bedrock. Layers 1, 2 and 3 become bedrock when the low two hash
        // bits are at least the layer number, which holds for 3, 2 and 1 of the 4 possible values.
        if (fromBottom < BEDROCK_LAYERS
                && (fromBottom == 0 || fromBottom <= (scatter(x, y, z) & 3))) {
            return BEDROCK;
        }
        if (fromSurface >= DEEPSLATE_TO) {
            return DEEPSLATE;
        }
        // Between 56 and 63 blocks deep, hash bits 8 to 10 add 0 to 7 to the stone limit. At depth
        // 60 the block stays stone only for added values 5, 6 or 7, three cases in eight. These
        // bits do not overlap the two used for bedrock.
        if (fromSurface < DEEPSLATE_FROM
                || fromSurface < DEEPSLATE_FROM + (scatter(x, y, z) >>> 8 & DEEPSLATE_TO - DEEPSLATE_FROM - 1)) {
            return STONE;
        }
        return DEEPSLATE;
    }

    /** Integer hash of a block position. */
    private static int scatter(int x, int y, int z) {
        // Overflowing int multiplications and shift-xor steps mix the three coordinates. The
        // result depends only on x, y and z, so regenerating a chunk reproduces the same
        // boundaries.
        int h = x * 739982445 ^ y * 695872825 ^ z * 374761393;
        h ^= h >>> 15;
        h *= -2_048_144_789;
        h ^= h >>> 13;
        return h;
    }

    /**
     * Terrain adaptation of nearby structures: their beardifier, and the height range (padded by
     * 24 blocks) over which it is consulted.
     */
    private record Shaping(Beardifier beardifier, int minY, int maxY) {

        /** Structures that adapt the terrain and have a piece within 12 blocks of the chunk, or
         *  {@code null} if there are none. */
        static Shaping of(StructureManager structures, ChunkPos pos) {
            // Only starts whose structure uses some terrain adaptation count; with none, there is
            // nothing to shape.
            List<StructureStart> starts = structures.startsForStructure(pos,
                    structure -> structure.terrainAdaptation() != TerrainAdjustment.NONE);
            if (starts.isEmpty()) {
                return null;
            }
            // A piece is kept only if its box comes within 12 blocks of the chunk horizontally.
            // The kept pieces' lowest and highest Y set the range.
            int minX = pos.getMinBlockX() - 12;
            int minZ = pos.getMinBlockZ() - 12;
            int maxX = pos.getMaxBlockX() + 12;
            int maxZ = pos.getMaxBlockZ() + 12;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (StructureStart start : starts) {
                for (StructurePiece piece : start.getPieces()) {
                    BoundingBox box = piece.getBoundingBox();
                    if (box.maxX() < minX || box.minX() > maxX || box.maxZ() < minZ || box.minZ() > maxZ) {
                        continue;
                    }
                    minY = Math.min(minY, box.minY());
                    maxY = Math.max(maxY, box.maxY());
                }
            }
            // minY still above maxY means that no piece came near enough.
            if (minY > maxY) {
                return null;
            }
            // The range is widened by 24 blocks each way, so shaping also covers ground just below
            // and above the pieces. For example, pieces spanning 60..75 give 36..99.
            return new Shaping(Beardifier.forStructuresInChunk(structures, pos), minY - 24, maxY + 24);
        }

        boolean reaches(int bottom, int top) {
            // Inclusive overlap test between a section's span and the padded range.
            return top >= minY && bottom <= maxY;
        }

        double at(int x, int y, int z) {
            // Outside the range the structures contribute nothing, and the beardifier call is
            // skipped.
            return y < minY || y > maxY
                    ? 0.0
                    : beardifier.compute(new DensityFunction.SinglePointContext(x, y, z));
        }
    }
}
