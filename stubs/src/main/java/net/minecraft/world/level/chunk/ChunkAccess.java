/*
 * Stand-in for Minecraft's ChunkAccess, which can't be had here (plain; see README). A chunk of a height
 * range: its sections store the block states (all air at first) and its heightmaps store heights.
 */
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements LevelHeightAccessor {
    private final ChunkPos pos;
    private final int minBuildHeight;
    private final int height;
    private final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<Structure, StructureStart> starts = new HashMap<>();

    /** A chunk at {@code pos} spanning the given range, whose bottom and height are whole sections. */
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor range) {
        this.pos = pos;
        this.minBuildHeight = range.getMinBuildHeight();
        this.height = range.getHeight();
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(
                    new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(),
                            PalettedContainer.Strategy.SECTION_STATES),
                    new PalettedContainer<>(List.of(), null, PalettedContainer.Strategy.SECTION_BIOMES));
        }
    }

    public ChunkPos getPos() {
        return pos;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** The range generation may write to: the whole chunk. */
    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }

    /** The live array of sections, bottom first; replacing an entry replaces that section. */
    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    /** The chunk's heightmap of this type, made (at the chunk's bottom everywhere) on first use. */
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this));
    }

    /** The height of the top block of column (x, z) in heightmap {@code type}. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x, z) - 1;
    }

    /** The live map of the structures that start in this chunk; putting an entry adds a start. */
    public Map<Structure, StructureStart> getAllStarts() {
        return starts;
    }

    public BlockState getBlockState(BlockPos pos) {
        return section(pos.getY()).getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    private LevelChunkSection section(int y) {
        return sections[getSectionIndexFromSectionY(y >> 4)];
    }
}
