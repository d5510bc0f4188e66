/*
 * Generates Earth-map terrain for the game and answers per-column queries from the distant-view
 * (LOD) renderer. Each generation step (fill, surface, carving, decoration) first gets the chunk's
 * map data through strict, which defers the chunk when data is missing, and ends with settled,
 * which defers it if fallback data was used meanwhile. Vanilla surface building and carving run
 * against a wrapped NoiseBasedChunkGenerator and a lazily built, seed-keyed RandomState. Height
 * queries subtract a per-thread frame shift set by inFrame, so vanilla code run inside a frame
 * sees ground near its usual height.
 */
package dev.galvimex.cubicearth.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.galvimex.bettercubicchunks.api.GenerationDeferredException;
import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.cubicearth.EarthClimate;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.EarthBiome;
import dev.galvimex.cubicearth.core.data.TileStore;
import dev.galvimex.cubicearth.core.data.TileUnavailableException;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;

import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.jetbrains.annotations.Nullable;

/**
 * A chunk generator that builds terrain from Earth map data and describes distant columns for
 * the LOD renderer. Vanilla queries made inside {@link #inFrame} see heights shifted by the
 * active frame shift.
 */
public final class EarthChunkGenerator extends ChunkGenerator implements LodSurfaceSource {
    /**
     * Serializes the settings and surface noise settings; the biome getter comes from the registry
     * ops, so it is not written out.
     */
    public static final MapCodec<EarthChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i ->
        i.group(
            EarthSettingsCodec.CODEC.fieldOf("settings").forGetter(g -> g.settings),
            NoiseGeneratorSettings.CODEC.fieldOf("surface").forGetter(g -> g.surface),
            RegistryOps.retrieveGetter(Registries.BIOME)
        ).apply(i, EarthChunkGenerator::new));

    /** Vanilla's surface height, the reference for {@link #undergroundShift}. */
    public static final int VANILLA_SURFACE = 64;

    /**
     * An empty structure density source, so noise chunks built here add no structure terrain
     * adaptation.
     */
    private static final Beardifier NO_STRUCTURES =
        new Beardifier(ObjectLists.<Beardifier.Rigid>emptyList().iterator(), ObjectLists.<JigsawJunction>emptyList().iterator());
    /** The sea level reported while a frame shift is active. */
    private static final int VANILLA_SEA_LEVEL = 63;

    /**
     * Marks "no frame active"; a real shift can never be Integer.MIN_VALUE without being mistaken
     * for this.
     */
    private static final int NO_FRAME = Integer.MIN_VALUE;
    /** Per-thread frame shift; {@link #NO_FRAME} when no frame is active. */
    private static final ThreadLocal<int[]> FRAME = ThreadLocal.withInitial(() -> new int[] {NO_FRAME});

    private final EarthSettings settings;
    private final Holder<NoiseGeneratorSettings> surface;
    private final HolderGetter<Biome> biomes;
    private final EarthBiomeSource earthBiomes;
    /** A vanilla noise generator over the same biome source, for height limits and carving. */
    private final NoiseBasedChunkGenerator frame;
    /** A height accessor matching the vanilla frame, for structure-start maps. */
    private final LevelHeightAccessor structureFrame;
    /**
     * Built on first use by randomState and rebuilt when the level seed changes; volatile so the
     * unlocked first check sees a complete object.
     */
    private volatile @Nullable RandomState randomState;
    /**
     * The seed randomState was built for, compared with the level's seed before reuse.
     */
    private volatile long randomStateSeed;

    public EarthChunkGenerator(EarthSettings settings, Holder<NoiseGeneratorSettings> surface,
            HolderGetter<Biome> biomes) {
        this(settings, surface, biomes, new EarthBiomeSource(settings, biomes));
    }

    /**
     * The same biome source instance is passed to the superclass, kept as earthBiomes and given to
     * the vanilla frame generator, so all three agree on biomes.
     */
    private EarthChunkGenerator(EarthSettings settings, Holder<NoiseGeneratorSettings> surface,
            HolderGetter<Biome> biomes, EarthBiomeSource biomeSource) {
        super(biomeSource);
        this.settings = settings;
        this.surface = surface;
        this.biomes = biomes;
        this.earthBiomes = biomeSource;
        this.frame = new NoiseBasedChunkGenerator(biomeSource, surface);
        // Structure starts use the frame's vertical range rather than the Earth range.
        this.structureFrame = LevelHeightAccessor.create(frame.getMinY(), frame.getGenDepth());
    }

    /** A new generator with the given settings, sanitized, and a fresh biome source. */
    public EarthChunkGenerator withSettings(EarthSettings newSettings) {
        // Goes through the public constructor, so the new generator gets its own EarthBiomeSource
        // built from the sanitized settings.
        return new EarthChunkGenerator(newSettings.sanitized(), surface, biomes);
    }

    public EarthSettings settings() {
        return settings;
    }

    public EarthWorld world() {
        return earthBiomes.world();
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public int getMinY() {
        return frame.getMinY();
    }

    @Override
    public int getGenDepth() {
        return frame.getGenDepth();
    }

    /** The frame's water level during its queries (vanilla's 63 there), the clean level otherwise. */
    @Override
    public int getSeaLevel() {
        // Inside a frame, vanilla code expects its own sea level of 63 rather than the world's
        // configured one.
        return FRAME.get()[0] == NO_FRAME ? settings.seaLevel() : VANILLA_SEA_LEVEL;
    }

    LevelHeightAccessor structureFrame() {
        return structureFrame;
    }

    /**
     * Runs a task with the given frame shift visible to the calling thread, restoring the
     * previous shift afterwards so nested calls stay correct.
     */
    static <T> T inFrame(int shift, Supplier<T> task) {
        // A one-element array per thread lets the shift be changed in place without calling
        // ThreadLocal.set.
        int[] frame = FRAME.get();
        int previous = frame[0];
        frame[0] = shift;
        try {
            return task.get();
        } finally {
            // Restoring in finally keeps nesting correct: inFrame(30, inFrame(10, ...)) sees 10
            // inside and 30 again once the inner call returns, even if it throws.
            frame[0] = previous;
        }
    }

    /** The active frame shift; zero outside {@link #inFrame}. */
    private static int frameShift() {
        int shift = FRAME.get()[0];
        // Outside a frame height queries are unshifted.
        return shift == NO_FRAME ? 0 : shift;
    }

    /** How far the ground of this column lies above vanilla's surface height. */
    public int undergroundShift(int blockX, int blockZ) {
        // Example: ground at y 100 gives 100 - 64 = 36; running a query inFrame with that shift
        // makes getBaseHeight report 100 + 1 - 36 = 65, just above vanilla's surface.
        return column(blockX, blockZ).terrainY(blockX, blockZ) - VANILLA_SURFACE;
    }

    /** Scratch column for distant-view elevation queries. */
    private static final ThreadLocal<EarthTerrain.Column> DISTANT = ThreadLocal.withInitial(EarthTerrain.Column::new);

    /** Whether distant LOD columns carry tree canopies (on unless the property is "false"). */
    private static final boolean LOD_CANOPY = !"false".equals(System.getProperty("cubicearth.lodCanopy"));
    /** Water up to this depth gets the patchy shallow bed from {@link #shallowBed}. */
    private static final int SHALLOW_WATER = 9;

    /** The cell size of the shallow bed's patch field; see {@link #shallowBed}. */
    private static final int BED_CELL = 9;

    /** Describes a column for the LOD renderer, loading tiles urgently when the player looks at it. */
    @Override
    public boolean lodColumn(int blockX, int blockZ, int detail, LodSurfaceSource.Column out) {
        // Only looked-at columns raise the tile store's urgency; the previous urgency is put back
        // afterwards so other callers on this thread are unaffected.
        if (!LodSurfaceSource.lookedAt()) return describe(blockX, blockZ, detail, out);
        boolean before = TileStore.urgent(true);
        try {
            return describe(blockX, blockZ, detail, out);
        } finally {
            TileStore.urgent(before);
        }
    }

    /**
     * Fills out with ground and water heights (one above the top block), biome, top block, frost,
     * canopy and cover; returns false when the data isn't available, leaving out incomplete.
     */
    private boolean describe(int blockX, int blockZ, int detail, LodSurfaceSource.Column out) {
        // Wraps the X coordinate first so every lookup below uses the same in-range position.
        blockX = world().terrain().wrapX(blockX);
        EarthBiome biome;
        // Server thread: only ever answer from already-built columns. Other threads at full
        // detail load the chunk data; at lower detail they use the coarse distant terrain.
        if (detail <= 0 || EarthWorld.isServerThread()) {
            EarthChunk chunk;
            if (EarthWorld.isServerThread()) {
                // peek never loads, so the server thread is not blocked; coarse chunks are refused
                // as well.
                chunk = world().peek(blockX >> 4, blockZ >> 4);
                if (chunk == null || chunk.coarse) return false;
            } else {
                try {
                    chunk = world().chunk(blockX >> 4, blockZ >> 4);
                } catch (TileUnavailableException e) {
                    return false;
                }
            }
            out.ground = chunk.terrainY(blockX, blockZ) + 1;
            int water = chunk.waterY(blockX, blockZ);
            // With no water the water height equals the ground, so the column counts as dry below.
            out.water = water == EarthChunk.NO_WATER ? out.ground : water + 1;
            // Biomes are stored per 4-block quart, hence the shift by 2.
            biome = chunk.biome(blockX >> 2, blockZ >> 2);
        } else {
            EarthTerrain terrain = world().terrain();
            EarthTerrain.Column column = DISTANT.get();
            try {
                // Detail is clamped to 0..20 and read as a power of two: detail 3 means 8-block
                // columns. This branch only runs for detail 1 and up, so the size is at least 2.
                int columnBlocks = 1 << Math.max(0, Math.min(20, detail));
                boolean coarse = terrain.distantColumn(blockX, blockZ, columnBlocks, column);
                biome = terrain.biome(blockX, blockZ, column, coarse, columnBlocks);
            } catch (TileUnavailableException e) {
                return false;
            }
            out.ground = column.terrainY + 1;
            // A dry column takes its ground as the water height, as in the branch above.
            out.water = column.hasWater() ? column.waterY + 1 : out.ground;
            out.outside = !column.onMap;
        }
        out.biome = earthBiomes.holder(biome);
        boolean submerged = out.water > out.ground;
        // Submerged columns get a bed from waterBed using the water depth; dry ones a biome-fixed
        // top or null.
        out.top = submerged ? waterBed(biome, out.water - out.ground, blockX, blockZ)
            : distantTop(biome);
        // Frost is checked at the water surface when submerged, at the ground otherwise.
        out.frozen = frozen(out.biome, blockX, submerged ? out.water - 1 : out.ground, blockZ);
        EarthCanopy.Kind trees = submerged || !LOD_CANOPY ? null : EarthCanopy.of(biome);
        if (trees != null) {
            // Negative detail is raised to 0 before it is passed to the canopy height.
            out.canopy = EarthCanopy.height(trees, blockX, blockZ, Math.max(0, detail));
            out.canopyBlock = trees.leaves();
        }
        // Ground cover only at full detail, on dry, unfrozen ground without a canopy.
        boolean cover = detail <= 0 && !submerged && out.canopy == 0 && !out.frozen;
        // A null cover means none is drawn for this column.
        out.cover = cover ? EarthGroundCover.at(biome, blockX, blockZ) : null;
        return true;
    }

    /** Loads coarse distant terrain for an area ahead of LOD queries, off the server thread. */
    @Override
    public void lodPrefetch(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, int detail) {
        // Prefetch covers only the coarse path that describe uses off the server thread at detail
        // 1 and up; full detail and the server thread load nothing here.
        if (detail <= 0 || EarthWorld.isServerThread()) return;
        // Urgency stays on if it was already set on this thread, and is raised when the player
        // looks at the area.
        boolean before = TileStore.urgent(LodSurfaceSource.lookedAt() || TileStore.isUrgent());
        try {
            world().terrain().prefetchDistant(minBlockX, minBlockZ, maxBlockX, maxBlockZ,
                1 << Math.min(20, detail));
        } finally {
            TileStore.urgent(before);
        }
    }

    /** The Earth's radius in blocks when distant curvature is enabled, zero otherwise. */
    @Override
    public double lodGlobeRadius() {
        // Divides by the map scale so the radius is in blocks; zero tells the renderer to draw
        // flat.
        return EarthConfig.get().distantCurvature()
            ? GeoMath.EARTH_RADIUS / settings.scale() : 0.0;
    }

    /**
     * The planet shape for cube worlds with curvature, or null. For collages the coverage is
     * derived from the face width in blocks.
     */
    @Override
    public @Nullable LodSurfaceSource.PlanetShape lodPlanetShape() {
        EarthSettings.Shape shape = settings.shape();
        double radius = lodGlobeRadius();
        // The negated comparison also returns null when the radius is NaN.
        if (!shape.isCube() || !(radius > 0.0)) return null;
        double coverage = shape.coverage();
        if (!settings.collage().isEmpty()) {
            double faceWidth = settings.collageFace() > 0 ? settings.collageFace() : extentWidth();
            // Example: a face 1000 blocks wide on a radius of 1000 blocks gives 1000 * 360 / (π *
            // 1000) ≈ 114.6, kept within 1 to 180.
            if (faceWidth > 0) coverage = GeoMath.clamp(faceWidth * 360.0 / (Math.PI * radius), 1.0, 180.0);
        }
        return new LodSurfaceSource.PlanetShape(coverage, shape.rounding(), shape.turn(), 0.0, 0.0);
    }

    /**
     * The larger of the extent's two spans (elements 2 minus 0 and 3 minus 1), or 0 when there is
     * no usable extent.
     */
    private double extentWidth() {
        int[] extent = lodExtent();
        return extent == null || extent.length < 4 ? 0
            : Math.max(extent[2] - extent[0], extent[3] - extent[1]);
    }

    @Override
    public int[] lodHeightRange() {
        return world().terrain().heightRange();
    }

    @Override
    public int[] lodExtent() {
        return world().terrain().extent();
    }

    /** Whether the biome is too cold for rain at this position. */
    static boolean frozen(Holder<Biome> biome, int blockX, int blockY, int blockZ) {
        // Climate enter and exit are paired in try/finally so the temperature check runs under
        // this world's climate and the state is left on every exit path.
        EarthClimate.enter();
        try {
            return !biome.value().warmEnoughToRain(new BlockPos(blockX, blockY, blockZ));
        } finally {
            EarthClimate.exit();
        }
    }

    /**
     * The bed under water: the patchy shallow bed up to {@link #SHALLOW_WATER} blocks deep (except
     * in warm oceans), otherwise sand for warm oceans, gravel for the others, or null for the default.
     */
    static @Nullable BlockState waterBed(EarthBiome biome, int depth, int blockX, int blockZ) {
        // Warm ocean skips the shallow bed and always reaches sand below. Example: a cold ocean 12
        // deep gets gravel, one 5 deep gets a patch or dirt.
        if (depth <= SHALLOW_WATER && biome != EarthBiome.WARM_OCEAN) return shallowBed(blockX, blockZ);
        return switch (biome) {
            case WARM_OCEAN, LUKEWARM_OCEAN, DEEP_LUKEWARM_OCEAN -> Blocks.SAND.defaultBlockState();
            case OCEAN, DEEP_OCEAN, COLD_OCEAN, DEEP_COLD_OCEAN,
                 FROZEN_OCEAN, DEEP_FROZEN_OCEAN ->
                Blocks.GRAVEL.defaultBlockState();
            default -> null;
        };
    }

    /**
     * Shallow bed as round patches in hashed cells: each column checks the nine surrounding cells
     * and takes the first patch covering it, or dirt if none does.
     */
    private static BlockState shallowBed(int blockX, int blockZ) {
        // floorDiv keeps cells aligned for negative coordinates: block -1 lies in cell -1 (blocks
        // -9 to -1), not cell 0.
        int cellX = Math.floorDiv(blockX, BED_CELL), cellZ = Math.floorDiv(blockZ, BED_CELL);
        // Searching the neighbouring cells lets patches centred near a cell edge reach into the
        // next cell; the first match in dz-then-dx order wins where patches overlap.
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            int hash = bedHash(cellX + dx, cellZ + dz);
            // Cells whose low four bits are zero hold no patch; the others have a jittered
            // center and radius taken from the hash.
            if ((hash & 0xF) == 0) continue;
            // Bits 4 to 11 place the centre inside the cell: a value v gives an offset of (v +
            // 0.5) / 256 of a cell, so centres never sit exactly on the cell edge.
            double x = (cellX + dx + (((hash >>> 4) & 0xFF) + 0.5) / 256.0) * BED_CELL;
            double z = (cellZ + dz + (((hash >>> 12) & 0xFF) + 0.5) / 256.0) * BED_CELL;
            // Bits 20 to 25 give a radius from 2 blocks (value 0) up to 5.5 blocks (value 63).
            double radius = 2.0 + ((hash >>> 20) & 0x3F) / 63.0 * 3.5;
            // Distances are measured from the block's centre, hence the 0.5 added.
            double offX = blockX + 0.5 - x, offZ = blockZ + 0.5 - z;
            if (offX * offX + offZ * offZ > radius * radius) continue;
            int material = (hash >>> 26) & 0xF;
            // The four material bits give sand for values 0 to 11, gravel for 12 and 13 and clay
            // for 14 and 15, so sand covers three patches in four.
            return (material < 12 ? Blocks.SAND : material < 14 ? Blocks.GRAVEL : Blocks.CLAY)
                .defaultBlockState();
        }
        return Blocks.DIRT.defaultBlockState();
    }

    /** Integer hash of a bed cell's coordinates. */
    private static int bedHash(int cellX, int cellZ) {
        // Mixes both cell coordinates, then spreads the bits with alternating shifts, xors and
        // multiplications so neighbouring cells get unrelated patch bits.
        int hash = cellX * 668_265_261 + cellZ * 374_761_393;
        hash ^= hash >>> 15;
        hash *= 0x85EB_CA6B;
        hash ^= hash >>> 13;
        hash *= 0xC2B2_AE35;
        return hash ^ (hash >>> 16);
    }

    /** The top block of dry distant ground for biomes with a fixed one, null otherwise. */
    static BlockState distantTop(EarthBiome biome) {
        return switch (biome) {
            case DESERT, BEACH, SNOWY_BEACH -> Blocks.SAND.defaultBlockState();
            case BADLANDS, ERODED_BADLANDS, WOODED_BADLANDS -> Blocks.RED_SAND.defaultBlockState();
            case STONY_PEAKS, STONY_SHORE -> Blocks.STONE.defaultBlockState();
            case WINDSWEPT_GRAVELLY_HILLS -> Blocks.GRAVEL.defaultBlockState();
            case SNOWY_SLOPES, FROZEN_PEAKS, JAGGED_PEAKS, GROVE, ICE_SPIKES -> Blocks.SNOW_BLOCK.defaultBlockState();
            case MANGROVE_SWAMP -> Blocks.MUD.defaultBlockState();
            default -> null;
        };
    }

    /**
     * The chunk's map data. Generation is deferred when the data is unavailable, or when a
     * fallback was used earlier on this thread; in that case the data is loaded first.
     */
    private EarthChunk strict(ChunkPos pos) {
        try {
            // The fallback mark is consumed here, so it only defers once per mark; loading before
            // the throw means the next attempt finds the data ready.
            if (EarthWorld.consumeFallbackMark()) {
                world().chunk(pos.x, pos.z); // load it so the retry finds it
                throw new GenerationDeferredException("map data only just arrived");
            }
            return world().chunk(pos.x, pos.z);
        } catch (TileUnavailableException e) {
            // Missing tiles become a deferral, so the chunk is retried rather than generated from
            // incomplete data.
            throw new GenerationDeferredException(e.getMessage(), e);
        }
    }

    /** Column data for height queries, estimated when not available. */
    private EarthChunk column(int blockX, int blockZ) {
        // Unlike strict, this never defers: it answers from an estimate when the real data is
        // missing.
        return world().chunkOrEstimate(blockX >> 4, blockZ >> 4);
    }

    /**
     * The height above the top block for the given heightmap: the ground for ocean-floor types,
     * the surface otherwise, shifted by the active frame and clamped to the level.
     */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        EarthChunk chunk = column(x, z);
        // Both ocean-floor types ignore water; the other heightmaps report the surface including
        // water.
        int top = type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG
            ? chunk.terrainY(x, z) : chunk.surfaceY(x, z);
        // Example: surface at y 80 with no frame gives 81, and the result is then held within the
        // level's build limits.
        return Math.max(level.getMinBuildHeight(), Math.min(level.getMaxBuildHeight(),
            top + 1 - frameShift()));
    }

    /** A column of stone up to the ground and water above it up to the water level, frame-shifted. */
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        EarthChunk chunk = column(x, z);
        int shift = frameShift();
        int solidTop = chunk.terrainY(x, z) - shift;
        // NO_WATER means no water and is kept unshifted, so subtracting the shift cannot
        // wrap around.
        int liquidTop = chunk.waterY(x, z) == EarthChunk.NO_WATER ? EarthChunk.NO_WATER
            : chunk.waterY(x, z) - shift;
        int minimum = level.getMinBuildHeight();
        // The column stops at the higher of ground and water, but never above the top buildable
        // block.
        int maximum = Math.min(level.getMaxBuildHeight() - 1, Math.max(solidTop, liquidTop));
        // If the top is below the level's minimum the array is empty rather than of negative
        // length. Example: minimum -64 and ground at 10 with no water gives 75 stone entries.
        BlockState[] states = new BlockState[Math.max(0, maximum - minimum + 1)];
        for (int y = minimum; y <= maximum; y++) {
            states[y - minimum] = y <= solidTop ? Blocks.STONE.defaultBlockState()
                : Blocks.WATER.defaultBlockState();
        }
        return new NoiseColumn(minimum, states);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        return settings.seaLevel() + 1;
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
        EarthWorld world = world();
        double[] geo = new double[2];
        // toGeo returns false for positions beyond the map, and only a message is shown then.
        if (!world.terrain().toGeo(pos.getX() + 0.5, pos.getZ() + 0.5, geo)) {
            info.add("Earth: beyond the edge of the map");
            return;
        }
        // peek avoids loading map data for the debug screen; the ground altitude is left out while
        // the chunk isn't built.
        EarthChunk chunk = world.peek(pos.getX() >> 4, pos.getZ() >> 4);
        String ground = chunk == null ? "" : String.format(Locale.ROOT, "  ground %.0f m",
            world.terrain().yToHeight(chunk.terrainY(pos.getX(), pos.getZ()) + 1));
        info.add(String.format(Locale.ROOT, "Earth: %s  altitude %.0f m%s  (1:%s)",
            GeoMath.format(geo[0], geo[1]), world.terrain().yToHeight(pos.getY()), ground,
            scaleText(settings.scale())));
    }

    /** The scale as text: whole numbers without decimals, others with two. */
    public static String scaleText(double scale) {
        // Example: 1000.0 prints as "1000" and 1.5 as "1.50".
        return scale == Math.rint(scale)
            ? Long.toString((long) scale)
            : String.format(Locale.ROOT, "%.2f", scale);
    }

    /** Fills the chunk from its map data, deferring it if fallback data was used while filling. */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
            StructureManager structureManager, ChunkAccess chunk) {
        // strict may throw a deferral before any block is written; settled afterwards catches
        // fallback data used while filling.
        EarthFill.fill(chunk, strict(chunk.getPos()), structureManager);
        settled("filling");
        return CompletableFuture.completedFuture(chunk);
    }

    /** Defers the chunk if fallback map data was used during the given step. */
    private static void settled(String what) {
        if (EarthWorld.consumeFallbackMark())
            throw new GenerationDeferredException("map data was unavailable while " + what);
    }

    /**
     * Runs the vanilla surface system with this world's random state, but only when the chunk's
     * height range reaches near the column's surface and terrain.
     */
    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random,
                             ChunkAccess chunk) {
        EarthChunk data = strict(chunk.getPos());
        LevelHeightAccessor window = chunk.getHeightAccessorForGeneration();
        // Skips windows entirely above the highest surface plus 16 or entirely below the lowest
        // terrain minus 64, since the surface rules have nothing to reach there.
        if (window.getMinBuildHeight() > data.maxSurface + 16
            || window.getMaxBuildHeight() < data.minTerrain - 64) return;
        // Uses the world's own random state rather than the one passed in, so the surface rules
        // see this world's sea level.
        RandomState earthState = randomState(level);
        NoiseGeneratorSettings frameSettings = surface.value();
        NoiseChunk noiseChunk = frameNoiseChunk(chunk, earthState);
        BiomeManager biomeManager = directBiomes(level, earthState);
        Registry<Biome> registry = level.registryAccess().registryOrThrow(Registries.BIOME);
        EarthClimate.enter();
        try {
            // The surface run happens inside EarthScope for this world and under the Earth
            // climate, released in finally.
            EarthScope.run(world(), () -> earthState.surfaceSystem().buildSurface(earthState,
                biomeManager, registry, frameSettings.useLegacyRandomSource(),
                new WorldGenerationContext(this, level), chunk, noiseChunk, frameSettings.surfaceRule()));
        } finally {
            EarthClimate.exit();
        }
        settled("building the surface");
    }

    /** Carves caves when enabled; see {@link EarthCarving}. */
    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
        // Caves are off by setting; strict is not called then, so carving never defers the chunk.
        if (!settings.caves()) return;
        EarthChunk data = strict(chunk.getPos());
        RandomState earthState = randomState(level);
        try {
            EarthCarving.carve(this, frame, level, seed, earthState, directBiomes(level, earthState), chunk, step, data,
                frameNoiseChunk(chunk, earthState),
                surface.value().surfaceRule());
        } catch (TileUnavailableException e) {
            // Tile failures inside carving are turned into deferrals the same way as in strict.
            throw new GenerationDeferredException(e.getMessage(), e);
        }
        settled("carving");
    }

    /** Runs vanilla decoration under this world's climate. */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // The result is discarded; the call is only for its deferral.
        strict(chunk.getPos()); // defers when the chunk's map data is unavailable
        EarthClimate.enter();
        try {
            super.applyBiomeDecoration(level, chunk, structureManager);
        } finally {
            EarthClimate.exit();
        }
        settled("decorating");
    }

    /** Spawns the initial mobs of the region's center chunk, using the biome at the top of the level. */
    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
        ChunkPos pos = level.getCenter();
        Holder<Biome> biome = level.getBiome(pos.getWorldPosition().atY(level.getMaxBuildHeight() - 1));
        // A fresh random seed per call, immediately reset by setDecorationSeed from the world seed
        // and the chunk's corner.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        random.setDecorationSeed(level.getSeed(), pos.getMinBlockX(), pos.getMinBlockZ());
        NaturalSpawner.spawnMobsForChunkGeneration(level, biome, pos, random);
    }

    private RandomState randomState(WorldGenLevel level) {
        long seed = level.getSeed();
        RandomState current = randomState;
        // Fast path without locking when the cached state matches this level's seed. The state is
        // read again after the seed, so a rebuild in between sends this thread to the lock.
        if (current != null && randomStateSeed == seed && randomState == current) return current;
        synchronized (this) {
            // Rechecked under the lock so two threads racing past the fast path build the state
            // only once.
            current = randomState;
            if (current == null || randomStateSeed != seed) {
                NoiseGeneratorSettings base = surface.value();
                // The surface settings with this world's sea level, without aquifers or ore veins.
                NoiseGeneratorSettings own = new NoiseGeneratorSettings(base.noiseSettings(),
                    base.defaultBlock(), base.defaultFluid(), base.noiseRouter(), base.surfaceRule(),
                    base.spawnTarget(), settings.seaLevel(), base.disableMobGeneration(), false,
                    false, base.useLegacyRandomSource());
                HolderGetter<NormalNoise.NoiseParameters> noises =
                    level.registryAccess().lookupOrThrow(Registries.NOISE);
                current = RandomState.create(own, noises, seed);
                // The old state is cleared before the new seed is stored, and the seed before the
                // new state, so a reader never pairs a state with another state's seed.
                randomState = null;
                randomStateSeed = seed;
                randomState = current;
            }
            return current;
        }
    }

    /** A vanilla noise chunk for the surface system and carvers, with no structures and a dry fluid picker. */
    private NoiseChunk frameNoiseChunk(ChunkAccess chunk, RandomState earthState) {
        NoiseGeneratorSettings frameSettings = surface.value();
        ChunkPos pos = chunk.getPos();
        // Cells per chunk side is 16 divided by the cell width: width 4 gives 4 cells.
        return new NoiseChunk(16 / frameSettings.noiseSettings().getCellWidth(), earthState,
            pos.getMinBlockX(), pos.getMinBlockZ(), frameSettings.noiseSettings(), NO_STRUCTURES,
            frameSettings, (x, y, z) -> EarthCarving.DRY, Blender.empty());
    }

    /** The level's biome manager, reading biomes straight from this generator's biome source. */
    private BiomeManager directBiomes(WorldGenLevel level, RandomState earthState) {
        // The level's biome zoom is kept while biome lookups are sent to this generator's source
        // with the Earth random state's sampler.
        return level.getBiomeManager().withDifferentSource(
            (x, y, z) -> biomeSource.getNoiseBiome(x, y, z, earthState.sampler()));
    }

    /** The biome at the chunk's minimum corner at the given height. */
    @Nullable Holder<Biome> carverBiome(ChunkPos pos, int blockY, RandomState earthState) {
        // QuartPos.fromBlock converts block coordinates to 4-block biome quarts before asking the
        // biome source.
        return biomeSource.getNoiseBiome(QuartPos.fromBlock(pos.getMinBlockX()),
            QuartPos.fromBlock(blockY), QuartPos.fromBlock(pos.getMinBlockZ()), earthState.sampler());
    }
}
