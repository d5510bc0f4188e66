/*
 * Turns each column of a cube-world face into a terrain description for the cube generator. The
 * face coordinate is first placed on Earth through the projection and, where there is one, the
 * relief warp. It is then sampled from the shared Earth terrain model for height, water and biome,
 * and sunk toward the sea near the face edge and the projection rim. describe is the entry point:
 * it memoises one-block columns in a size-bounded concurrent map and hands callers copies.
 * describeAt does the sampling with per-thread scratch buffers, so generator threads never share
 * arrays. Surface block, filler, frozen state and trees are picked last, from the final biome and
 * water depth.
 */
package dev.galvimex.cubicearth.worldgen;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeTerrain;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.EarthBiome;
import dev.galvimex.cubicearth.core.data.TileUnavailableException;
import dev.galvimex.cubicearth.core.geo.CubeProjection;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;
import dev.galvimex.cubicearth.core.terrain.ReliefWarp;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Earth terrain for a cube world. Each face column is mapped through {@link CubeProjection} and, where there is
 * one, the relief warp onto the shared Earth terrain model. Near the edge of the solid face, and near the rim
 * when the projection covers less than the whole sphere, the land is faded down to the open sea.
 */
public final class CubeEarthTerrain extends CubeTerrain {

    /** Depth below sea level, in blocks, that a fully faded edge column sinks to. */
    private static final int EDGE_SEA_DROP = 6;

    /** Share of the solid half-width over which land fades to sea toward the face edge. */
    private static final double EDGE_FADE_SHARE = 0.03;

    /**
     * Rim share from which land starts fading to the open sea when the projection covers less than the whole
     * sphere.
     */
    private static final double RIM_SEA_FROM = 0.82;

    /** Rim share at which the rim is all sea. */
    private static final double RIM_SEA_FULL = 0.95;

    /** Entries kept in the column cache before it is cleared. */
    private static final int CACHE_LIMIT = 250000;

    private static final BlockState SAND = Blocks.SAND.defaultBlockState();
    private static final BlockState RED_SAND = Blocks.RED_SAND.defaultBlockState();
    private static final BlockState SANDSTONE = Blocks.SANDSTONE.defaultBlockState();
    private static final BlockState RED_SANDSTONE = Blocks.RED_SANDSTONE.defaultBlockState();
    private static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    private static final BlockState MUD = Blocks.MUD.defaultBlockState();
    private static final BlockState SNOW = Blocks.SNOW_BLOCK.defaultBlockState();
    private static final BlockState GRASS = Blocks.GRASS_BLOCK.defaultBlockState();

    private final EarthSettings earthSettings;
    private final EarthTerrain earth;
    private final CubeProjection projection;
    /**
     * Maps the final Earth biome to the holder stored in each cell; in this class it is applied
     * once per described column.
     */
    private final Function<EarthBiome, Holder<Biome>> biomes;

    /** Metres one block spans at the face centre. */
    private final double metresPerBlock;

    /**
     * Blocks over which land is faded out to the open sea toward the edge of the solid face. The fade is a
     * smoothstep rather than a step, so the edge does not become a wall.
     */
    private final int edgeFade;

    /** Half-span, in face blocks, of the central difference used to measure how steep the ground is. */
    private final double slopeSpan;

    /** Memoised one-block columns, keyed by face and face coordinates. */
    private final ConcurrentHashMap<Long, Cell> cache = new ConcurrentHashMap<>();

    /** Per-thread scratch storage for sampling. */
    private final ThreadLocal<Scratch> scratch = ThreadLocal.withInitial(Scratch::new);

    /**
     * geo holds the column's placed point and real is a separate buffer for the slope probes.
     * Slope measurement therefore never overwrites geo, which is read again for tree cover after
     * the biome is chosen.
     */
    private static final class Scratch {

        final double[] geo = new double[2];
        final double[] real = new double[2];
        final EarthTerrain.Column column = new EarthTerrain.Column();
    }

    public CubeEarthTerrain(CubeWorldSettings cube, long seed, EarthSettings earthSettings,
        CubeProjection projection, Function<EarthBiome, Holder<Biome>> biomes, int maxHeight,
        int minHeight) {
        super(cube, seed, maxHeight, minHeight);
        this.earthSettings = earthSettings;
        // Takes the terrain model from EarthWorld.of, the same call the biome source makes for its
        // settings.
        this.earth = EarthWorld.of(earthSettings).terrain();
        this.projection = projection;
        this.biomes = biomes;
        this.metresPerBlock = projection.metresPerBlockAtCentre();
        // At least 96 blocks, at least a share of the solid half, and at least 96 blocks past the edge radius.
        this.edgeFade = Math.max(Math.max(96, (int) Math.round(cube.solidHalf() * EDGE_FADE_SHARE)),
            cube.edgeRadius() + 96);
        // The probe half-span covers about 90 metres of ground but never less than 3 blocks: at 10
        // metres per block it is 9 blocks, while at 50 metres per block 1.8 is raised to 3.
        this.slopeSpan = Math.max(3, 90.0 / metresPerBlock);
    }

    /** The shared terrain model. */
    public EarthTerrain earth() {
        return earth;
    }

    /** The projection setup. */
    public CubeProjection projection() {
        return projection;
    }

    public EarthSettings earthSettings() {
        return earthSettings;
    }

    /**
     * The real-world point under a face coordinate, passed through the relief warp when there is one, or
     * {@code false} where the face coordinate does not map onto Earth.
     */
    public boolean place(CubeFrame face, double u, double v, double[] out) {
        // Callers only read out when this returns true; describeAt then falls back to a sea column
        // and groundAt to height 0.
        if (!projection.toGeo(face.ordinal(), u, v, out)) {
            return false;
        }
        ReliefWarp warp = earth.warp();
        if (warp != null) {
            // The coordinates are passed by value, so writing the warped point into the same array
            // cannot disturb the inputs.
            warp.toReal(out[0], out[1], out);
        }
        return true;
    }

    @Override
    protected boolean describe(CubeFrame face, int u, int v,
        int columnBlocks, Cell out) {
        if (columnBlocks > 1) {
            // Coarse columns are not cached; only one-block columns are.
            return describeAt(face, u, v, columnBlocks, out);
        }
        // Packs the face ordinal from bit 58, u into bits 29 to 57 and v into bits 0 to 28. Adding
        // 2^28 before masking maps -2^28..2^28-1 onto 0..2^29-1, so u = -1 becomes 0x0FFFFFFF and
        // stays distinct from u = 0 at 0x10000000.
        long key = ((long) face.ordinal() << 58)
            | ((u + (1 << 28)) & 0x1fffffffL) << 29 | ((v + (1 << 28)) & 0x1fffffffL);
        Cell known = cache.get(key);
        if (known != null) {
            // Hits are copied into the caller's cell, so the cached Cell itself is never handed
            // out or changed through out.
            copy(known, out);
            return true;
        }
        Cell made = new Cell();
        if (!describeAt(face, u, v, 1, made)) {
            // A failed column is sampled again on the next call.
            return false;                         // not cached
        }
        if (cache.size() >= CACHE_LIMIT) {
            // Drops the whole map at CACHE_LIMIT rather than evicting single entries; columns are
            // then resampled on demand.
            cache.clear();                        // bound memory
        }
        cache.put(key, made);
        copy(made, out);
        return true;
    }

    /**
     * Copies every field describeAt sets; a field added there must be added here too, or cache
     * hits lose it.
     */
    private static void copy(Cell from, Cell to) {
        to.height = from.height;
        to.water = from.water;
        to.frozen = from.frozen;
        to.top = from.top;
        to.filler = from.filler;
        to.biome = from.biome;
        to.forest = from.forest;
        to.tree = from.tree;
    }

    /**
     * @param columnBlocks real blocks each face column is wide. The terrain is sampled over that many blocks'
     *                     worth of metres; slope is only measured for one-block columns.
     */
    private boolean describeAt(CubeFrame face, int u, int v, int columnBlocks, Cell out) {
        // Needed because tree and forest are only written when a canopy grows; without it a reused
        // cell would keep an earlier column's trees.
        out.reset();
        Scratch s = scratch.get();
        // Samples at the block centre, so column u is probed at u + 0.5.
        double fu = u + 0.5;
        double fv = v + 0.5;
        double columnMetres = columnBlocks * metresPerBlock;
        // Each face is offset in noise space so faces do not share noise.
        double noiseX = u + face.ordinal() * 1_000_003.0;
        double noiseZ = v;

        // Writes the placed point into s.geo, which the later branches and the tree cover read.
        boolean onEarth = place(face, fu, fv, s.geo);
        EarthTerrain.Column col = s.column;
        EarthBiome biome;
        try {
            if (!onEarth) {
                // Off Earth: open sea.
                earth.seaColumnAt(col);
                biome = EarthBiome.DEEP_OCEAN;
            } else if (columnBlocks <= 1) {
                earth.columnAt(s.geo[0], s.geo[1], noiseX, noiseZ, col);
                biome = earth.biomeAt(col, false, columnMetres, noiseX, noiseZ,
                    // Measuring the slope costs four more terrain samples, so only land pays it.
                    col.hasWater() ? 0 : slope(face, fu, fv, s.real));
            } else {
                // The returned flag, passed on to biomeAt, tells it whether the distant sample
                // came out coarse.
                boolean coarse = earth.distantColumnAt(s.geo[0], s.geo[1], columnMetres, noiseX, noiseZ, col);
                // No slope for coarse columns.
                biome = earth.biomeAt(col, coarse, columnMetres, noiseX, noiseZ, 0);
            }
        } catch (TileUnavailableException e) {
            // A missing data tile fails the whole column, so describe neither caches nor returns
            // it.
            return false;
        }

        // Both levels are kept one above terrainY and waterY; Integer.MIN_VALUE marks a dry column
        // for the rest of the method.
        int height = col.terrainY + 1;
        int water = col.hasWater() ? col.waterY + 1 : Integer.MIN_VALUE;

        // Fade toward the sea near the solid edge, and near the rim when the projection covers less than the
        // whole sphere.
        double edge = Math.min(solidHalf - Math.abs(fu), solidHalf - Math.abs(fv));
        // edge is the distance inward from the nearer solid edge on either axis. With edgeFade
        // 300, a column 150 blocks in gets keep 0.5, and one 300 or more blocks in keeps 1.
        double keep = smoothstep(0, edgeFade, edge);
        if (projection.coverage() < 180.0 - 1e-9) {
            // rimShare from 0.82 to 0.95 fades keep from 1 to 0, and the smaller of the two fades
            // wins.
            keep = Math.min(keep, 1.0 - smoothstep(RIM_SEA_FROM, RIM_SEA_FULL, projection.rimShare(face.ordinal(), fu, fv)));
        }
        if (keep < 1.0) {
            // Sink the column toward EDGE_SEA_DROP blocks below the sea; once under sea level it becomes ocean.
            int sunk = (int) Math.round(height * keep - EDGE_SEA_DROP * (1 - keep));
            height = Math.min(height, sunk);
            if (height < 0) {
                // Once the ground is below 0 the water surface becomes 0 whether or not the column
                // had water, and land biomes turn to OCEAN.
                water = 0;
                if (!biome.isOcean()) {
                    biome = EarthBiome.OCEAN;
                }
            } else if (water != Integer.MIN_VALUE) {
                // Lower the water level along with the land.
                water = Math.min(water, (int) Math.round(water * keep));
            }
        }

        height = Math.max(minHeight(), Math.min(maxHeight(), height));
        if (water != Integer.MIN_VALUE) {
            // Water is clamped between the ground and maxHeight, then dropped unless it stands
            // strictly above the ground, so water equal to height means a dry column.
            water = Math.max(height, Math.min(maxHeight(), water));
            if (water <= height) {
                water = Integer.MIN_VALUE;
            }
        }
        out.height = height;
        out.water = water;

        out.biome = biomes.apply(biome);

        boolean isWater = water != Integer.MIN_VALUE;
        out.frozen = frozen(biome);
        // Water columns take their bed block from the water depth and position; frozen land gets
        // snow, frozen ocean does not, and other land uses the biome's distant top block.
        BlockState top = isWater
            ? EarthChunkGenerator.waterBed(biome, water - height, u, v)
            : (out.frozen && !biome.isOcean()) ? SNOW : EarthChunkGenerator.distantTop(biome);
        if (top == null) {
            // Fallback when the biome gives no surface block.
            top = isWater ? (biome.isOcean() ? GRAVEL : DIRT) : GRASS;
        }
        out.top = top;
        // Chosen from the final top block, so the fallback top above also gets a matching filler.
        out.filler = fillerUnder(top);
        // Only dry columns can carry trees; water columns leave tree and forest as reset.
        EarthCanopy.Kind canopy = isWater ? null : EarthCanopy.of(biome);
        if (canopy != null) {
            // Tree heights are two blocks shorter than the canopy's.
            out.tree = new Tree(logFor(canopy.leaves()), canopy.leaves(),
                canopy.minHeight() - 2, canopy.maxHeight() - 2);
            // Tree cover data, in percent, replaces the biome's density when enabled; where it is missing the
            // biome's density stands.
            double cover = earthSettings.treeCover() && onEarth ? earth.treeCover(s.geo[0], s.geo[1])
                / 100.0 : canopy.density();
            out.forest = Double.isNaN(cover) ? canopy.density() : Math.max(0, Math.min(1, cover));
        }
        return true;
    }

    /** How steep the ground is here, as a central difference of {@link #groundAt} over {@code slopeSpan}. */
    private double slope(CubeFrame face, double fu, double fv, double[] real) {
        double dx = groundAt(face, fu + slopeSpan, fv, real) - groundAt(face, fu - slopeSpan, fv, real);
        double dz = groundAt(face, fu, fv + slopeSpan, real) - groundAt(face, fu, fv - slopeSpan, real);
        // Each axis difference spans 2 * slopeSpan face blocks, so the result is the rise per face
        // block: a rise of 9 over a span of 9 gives 9 / 18 = 0.5.
        return Math.hypot(dx, dz) / (2 * slopeSpan);
    }

    private double groundAt(CubeFrame face, double fu, double fv, double[] real) {
        if (!place(face, fu, fv, real)) {
            // Probes that fall off Earth count as 0, so they still feed the difference.
            return 0;
        }
        // Uses the real-world point in real, then converts the ground value with heightToY before
        // it is differenced.
        return earth.heightToY(earth.groundAt(real[0], real[1]));
    }

    /** Whether a biome is frozen, read from its name. */
    private static boolean frozen(EarthBiome biome) {
        String name = biome.name();
        // Matching by prefix counts any biome named with one of these prefixes as frozen without
        // listing it; frozen land then gets snow on top.
        return name.startsWith("SNOWY") || name.startsWith("FROZEN")
            || name.startsWith("DEEP_FROZEN") || name.startsWith("ICE_")
            || name.equals("JAGGED_PEAKS") || name.equals("GROVE");
    }

    /** The block under a column's top block. */
    private static BlockState fillerUnder(BlockState top) {
        // Compares by identity with this class's default states, so any other top, including grass
        // and snow, gets dirt beneath.
        if (top == SAND) {
            return SANDSTONE;
        }
        if (top == RED_SAND) {
            return RED_SANDSTONE;
        }
        if (top == GRAVEL || top == STONE) {
            return STONE;
        }
        if (top == MUD) {
            return MUD;
        }
        return DIRT;
    }

    /** The trunk to match a canopy block. */
    private static BlockState logFor(BlockState leaves) {
        // Unlisted leaves, such as the oak leaves of the OAK and SWAMP canopies, fall through to
        // oak logs.
        return leaves.is(Blocks.BIRCH_LEAVES) ? Blocks.BIRCH_LOG.defaultBlockState()
            : leaves.is(Blocks.SPRUCE_LEAVES) ? Blocks.SPRUCE_LOG.defaultBlockState()
            : leaves.is(Blocks.JUNGLE_LEAVES) ? Blocks.JUNGLE_LOG.defaultBlockState()
            : leaves.is(Blocks.ACACIA_LEAVES) ? Blocks.ACACIA_LOG.defaultBlockState()
            : leaves.is(Blocks.DARK_OAK_LEAVES) ? Blocks.DARK_OAK_LOG.defaultBlockState()
            : leaves.is(Blocks.CHERRY_LEAVES) ? Blocks.CHERRY_LOG.defaultBlockState()
            : leaves.is(Blocks.MANGROVE_LEAVES) ? Blocks.MANGROVE_LOG.defaultBlockState()
            : Blocks.OAK_LOG.defaultBlockState();
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        // Clamps t to 0..1 and eases with t*t*(3 - 2t): t = 0.25 gives 0.15625 and t = 0.5 gives
        // 0.5. The slope is zero at both ends, so fades start and stop without a hard edge.
        double t = (x - edge0) / (edge1 - edge0);
        t = t < 0 ? 0 : (t > 1 ? 1 : t);
        return t * t * (3 - 2 * t);
    }
}
