/*
 * Chooses where a session starts on an Earth map and where each player appears around that point.
 * worldSpawn turns the configured latitude and longitude into a block column through columnOf. If
 * that fails it falls back to the collage's spawn, then to the origin, and hands the column to
 * dryLandNear, which searches outward for a column without water. nearSpawn starts from that spawn
 * and samples random columns around it. Every height query fills a reused EarthTerrain.Column
 * through columnOrEstimate, and standingAt is the last resort when no dry column turns up.
 * Everything is static and no state is kept between calls.
 */
package dev.galvimex.cubicearth.server;

import dev.galvimex.bettercubicchunks.core.ActivePacking;
import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.collage.Collage;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;
import dev.galvimex.cubicearth.worldgen.EarthWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Finding somewhere to stand on an Earth map: the world spawn, and the place a
 * player appears near it.
 */
public final class EarthSpawn {

    /** How far from the requested point the opening search reaches for land. */
    private static final int LAND_SEARCH_RADIUS = 2048;

    /** Blocks kept clear of the packing's largest block coordinate. */
    private static final int EDGE_MARGIN = 4096;

    /** Half the Earth's circumference in kilometres: no two places can be further apart. */
    public static final long HALF_WAY_ROUND_KM = 20_038;

    /** Extra height above the ground when the column is only estimated. */
    private static final int ESTIMATE_MARGIN = 96;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private EarthSpawn() {
    }

    /**
     * The largest absolute x or z a spawn column may have: the packing's limit
     * less {@link #EDGE_MARGIN}.
     */
    public static int reachableLimit() {
        // For example, a packing limit of 100000 gives 95904. If the packing's limit is below 4096
        // the result is negative, and columnOf then rejects every point.
        return ActivePacking.PACKING.maxBlockXZ() - EDGE_MARGIN;
    }

    /**
     * The block column a geographic point maps to, or null when the point is
     * not on the map or the column lies beyond {@link #reachableLimit()}.
     *
     * @return {x, z}
     */
    @Nullable
    public static int[] columnOf(EarthChunkGenerator earth, double latitude, double longitude) {
        double[] xz = new double[2];
        // toBlock writes block coordinates into xz and returns false for a point off the map, so
        // xz is read only after a true result.
        if (!earth.world().terrain().toBlock(latitude, longitude, xz)) {
            return null;
        }
        int limit = reachableLimit();
        // The limit is checked on the unfloored doubles and on absolute values, so it bounds both
        // signs equally.
        if (Math.abs(xz[0]) > limit || Math.abs(xz[1]) > limit) {
            return null;
        }
        // Flooring rather than casting keeps negative coordinates in the right column: -0.5
        // becomes -1, not 0.
        return new int[]{
                (int) Math.floor(xz[0]),
                (int) Math.floor(xz[1])
        };
    }

    /**
     * A position just above the ground or water at {@code (x, z)}, raised by
     * {@link #ESTIMATE_MARGIN} when the column is only estimated.
     */
    public static BlockPos standingAt(EarthChunkGenerator earth, int x, int z) {
        EarthTerrain.Column column = new EarthTerrain.Column();
        // A false result means the heights are an estimate, which is why the margin below is
        // added.
        boolean exact = earth.world().columnOrEstimate(x, z, column);
        // Over water the player stands on the surface. With terrainY 40 and waterY 62, the result
        // is y 63 when exact and 159 when estimated.
        int above = Math.max(column.terrainY, column.waterY);
        return new BlockPos(x, above + 1 + (exact ? 0 : ESTIMATE_MARGIN), z);
    }

    /**
     * Where a session begins: the configured point when it is reachable,
     * otherwise the collage's spawn, otherwise the map origin, moved to the
     * nearest dry ground when there is any within {@link #LAND_SEARCH_RADIUS}.
     */
    public static BlockPos worldSpawn(EarthChunkGenerator earth) {
        EarthSettings settings = earth.settings();
        int[] column = columnOf(earth, settings.effectiveSpawnLatitude(),
                settings.effectiveSpawnLongitude());
        Collage collage = earth.world().terrain().collage();
        // The collage's spawn is already in blocks and replaces the configured point only when
        // that point failed; it is not checked against reachableLimit.
        if (column == null && collage != null) {
            column = new int[]{(int) Math.floor(collage.spawnX), (int) Math.floor(collage.spawnZ)};
        }
        if (column == null) {
            CubicEarth.LOGGER.warn("The spawn point {} is not reachable on this map (1:{}, {}); spawning at the map origin instead",
                    GeoMath.format(settings.effectiveSpawnLatitude(), settings.effectiveSpawnLongitude()),
                    EarthChunkGenerator.scaleText(settings.scale()),
                    settings.projection().id());
            column = new int[]{0, 0};
        }
        // Dry land is preferred. Without any within the radius the position is taken straight over
        // the chosen column, which may be water.
        BlockPos spawn = dryLandNear(earth.world(), column[0], column[1], LAND_SEARCH_RADIUS);
        if (spawn == null) {
            spawn = standingAt(earth, column[0], column[1]);
        }
        // The configured latitude and longitude are logged even when a fallback column was used.
        CubicEarth.LOGGER.info("World spawn: {} at block {}", GeoMath.format(settings.effectiveSpawnLatitude(),
                settings.effectiveSpawnLongitude()), spawn.toShortString());
        return spawn;
    }

    /**
     * A dry standing position within the server's spawn radius of the spawn.
     * The first try is the spawn itself, the rest are random; after 24 tries
     * without land it falls back to {@link #standingAt} above the spawn.
     */
    public static BlockPos nearSpawn(EarthChunkGenerator earth, ServerLevel level, BlockPos spawn) {
        EarthWorld world = earth.world();
        // A negative server radius counts as 0. Then every attempt tests the spawn column itself,
        // so all 24 tries give the same answer.
        int radius = Math.max(0, level.getServer().getSpawnRadius(level));
        // An unseeded random source is created on each call, so successive players get different
        // spots.
        RandomSource random = RandomSource.create();
        EarthTerrain.Column column = new EarthTerrain.Column();
        for (int attempt = 0; attempt < 24; attempt++) {
            int x = spawn.getX();
            int z = spawn.getZ();
            if (attempt != 0 && radius != 0) {
                // nextInt(2r+1) - r is uniform over [-r, r]; with r = 10, nextInt(21) gives 0..20,
                // so offsets run from -10 to 10. The sampled area is a square, not a circle.
                x += random.nextInt(2 * radius + 1) - radius;
                z += random.nextInt(2 * radius + 1) - radius;
            }
            // Estimated columns are accepted like exact ones, and no estimate margin is added to
            // the height returned.
            world.columnOrEstimate(x, z, column);
            if (!column.hasWater()) {
                return new BlockPos(x, column.terrainY + 1, z);
            }
        }
        return standingAt(earth, spawn.getX(), spawn.getZ());
    }

    /**
     * The nearest dry standing position to {@code (x, z)}, searching square
     * rings 16 blocks apart out to {@code radius}, or null when there is none.
     */
    @Nullable
    private static BlockPos dryLandNear(EarthWorld world, int x, int z, int radius) {
        // Only every 16th column is tested, so the position found can be up to 15 blocks from the
        // true nearest dry column.
        int step = 16;
        EarthTerrain.Column column = new EarthTerrain.Column();
        // With the radius of 2048 there are 128 rings after ring 0, the centre itself. A ring
        // reaches 2048 blocks along each axis, and further at its corners.
        for (int ring = 0; ring <= radius / step; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Points inside the ring were tested in earlier rings and are skipped.
                    // "Nearest" means the first ring with land, then the first cell in dx-then-dz
                    // order, not the shortest straight-line distance.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int cx = x + dx * step;
                    int cz = z + dz * step;
                    world.columnOrEstimate(cx, cz, column);
                    if (!column.hasWater()) {
                        return new BlockPos(cx, column.terrainY + 1, cz);
                    }
                }
            }
        }
        return null;
    }


}
