/*
 * Keeps one EarthWorld per sanitized settings in a weakly referenced registry, builds its
 * EarthTerrain lazily on first use, and caches EarthChunk results in a direct-mapped array of 4096
 * slots. chunk computes exact data and throws TileUnavailableException when map data is missing.
 * chunkOrEstimate retries, then stores a coarse chunk and sets a thread-local mark that
 * EarthStructures reads through consumeFallbackMark right after its query. chunk treats coarse
 * entries as misses, so they are replaced once exact data can be computed.
 */
package dev.galvimex.cubicearth.worldgen;

import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.ClimateGrid;
import dev.galvimex.cubicearth.core.data.TileUnavailableException;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;
import dev.galvimex.cubicearth.server.EarthSpawn;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.ChunkPos;

/**
 * The Earth terrain for one set of settings plus a fixed-size per-chunk
 * cache of its results.
 *
 * <p>When map data is not available, queries can be answered from a
 * coarse estimate; such chunks are flagged so callers can tell them apart
 * and recompute them later.
 */
public final class EarthWorld {
    /**
     * Vertical bounds handed to EarthTerrain when it is built.
     */
    public static final int MIN_Y = -16384;
    public static final int MAX_Y = 16384;

    /** Number of cache slots for computed chunks. */
    private static final int CACHE_SIZE = 4096;

    /**
     * How long a thread other than the server or render thread waits for
     * map data before falling back to the coarse estimate.
     */
    private static final long FALLBACK_PATIENCE_NANOS = 8_000_000_000L;

    /** Live worlds by settings. Weak values, so unused worlds can be
     *  collected while the same settings keep handing out the same
     *  instance. */
    private static final Map<EarthSettings, WeakReference<EarthWorld>> WORLDS =
            new HashMap<>();

    /** Did any column this thread just computed come from the coarse
     *  fallback? A structure that looked at it must not start. */
    private static final ThreadLocal<Boolean> USED_FALLBACK =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Time in milliseconds of the last fallback warning. It is static, so the once-a-minute limit
     * applies across all worlds.
     */
    private static volatile long lastFallbackWarning;

    private final EarthSettings settings;
    /**
     * Slots are shared by many chunks, and each write replaces the whole entry. If two threads
     * miss the same chunk together, each computes it and the last set wins.
     */
    private final AtomicReferenceArray<EarthChunk> cache =
            new AtomicReferenceArray<>(CACHE_SIZE);
    /**
     * Volatile so the double-checked build in terrain() publishes a fully built terrain.
     */
    private volatile EarthTerrain terrain;

    private EarthWorld(EarthSettings settings) {
        this.settings = settings;
    }

    /** The single world for these settings, shared while anyone still
     *  holds it. */
    public static EarthWorld of(EarthSettings settings) {
        // Sanitizing first means settings that differ only before sanitizing share one world.
        EarthSettings key = settings.sanitized();
        synchronized (WORLDS) {
            WeakReference<EarthWorld> ref = WORLDS.get(key);
            EarthWorld world = ref == null ? null : ref.get();
            if (world == null) {
                // Drop entries whose world has been collected.
                WORLDS.values().removeIf(r -> r.get() == null);
                world = new EarthWorld(key);
                WORLDS.put(key, new WeakReference<>(world));
            }
            return world;
        }
    }

    public EarthSettings settings() {
        return settings;
    }

    public EarthTerrain terrain() {
        EarthTerrain t = terrain;
        if (t == null) {
            synchronized (this) {
                // The second read under the lock ensures only one EarthTerrain is ever built for
                // this world.
                t = terrain;
                if (t == null) {
                    EarthConfig config = EarthConfig.get();
                    t = new EarthTerrain(settings, EarthData.tiles(), ClimateGrid.bundled(),
                            config.maxDetail(), config.memory().terrainTiles(),
                            MIN_Y, MAX_Y, EarthSpawn.reachableLimit());
                    terrain = t;
                    CubicEarth.LOGGER.info(
                            "Earth terrain ready: 1:{} ({} projection), origin {}, {} blocks per metre"
                                    + " of height, elevation zoom {}",
                            trim(settings.scale()), settings.projection().id(),
                            GeoMath.format(settings.originLatitude(), settings.originLongitude()),
                            trim(settings.verticalBlocksPerMetre()), t.elevationZoom());
                    if (t.wrapPeriod() > 0) {
                        CubicEarth.LOGGER.info("The world goes round: {} blocks east is where you started",
                                t.wrapPeriod());
                    }
                }
            }
        }
        return t;
    }

    private static String trim(double v) {
        // Whole values print without a decimal point; for example, 25000.0 gives "25000", while
        // 0.5 gives "0.5000".
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.4g", v);
    }

    /**
     * Slot from the top twelve bits of the chunk key multiplied by a
     * Fibonacci hashing constant, where the bits are best mixed.
     */
    private static int slot(int chunkX, int chunkZ) {
        long h = ChunkPos.asLong(chunkX, chunkZ) * 0x9E3779B97F4A7C15L;
        // Shifting the 64-bit product right by 52 leaves 12 bits, 0 to 4095, which exactly indexes
        // CACHE_SIZE slots. The shift must change if CACHE_SIZE does.
        return (int) (h >>> 52);
    }

    /** The chunk's data, computing and caching it on a miss or when only
     *  a coarse version is cached. */
    public EarthChunk chunk(int chunkX, int chunkZ) {
        int slot = slot(chunkX, chunkZ);
        EarthChunk cached = cache.get(slot);
        // Coordinates are compared because different chunks share slots, and coarse entries count
        // as misses so they get recomputed.
        if (cached != null && cached.chunkX == chunkX && cached.chunkZ == chunkZ
                && !cached.coarse) {
            return cached;
        }
        // When this throws TileUnavailableException, the slot keeps its old entry.
        EarthChunk chunk = EarthChunk.compute(terrain(), chunkX, chunkZ);
        cache.set(slot, chunk);
        return chunk;
    }

    /** The chunk's cached data, or null when its slot holds nothing or
     *  another chunk. Never computes. */
    public EarthChunk peek(int chunkX, int chunkZ) {
        // Unlike chunk, this returns coarse entries as well.
        EarthChunk cached = cache.get(slot(chunkX, chunkZ));
        return cached != null && cached.chunkX == chunkX && cached.chunkZ == chunkZ
                ? cached : null;
    }

    /**
     * The chunk's cached or freshly computed data, or, when map data is
     * unavailable, a coarse placeholder flagged as such.
     *
     * <p>Threads other than the server and render thread wait up to
     * {@link #FALLBACK_PATIENCE_NANOS} for the data before falling back.
     */
    public EarthChunk chunkOrEstimate(int chunkX, int chunkZ) {
        // The server and render threads get a deadline of now, so their first failure falls back
        // at once. Other threads retry every 500 ms for up to 8 seconds, about 16 attempts.
        long deadline = System.nanoTime()
                + (isServerThread() ? 0L : FALLBACK_PATIENCE_NANOS);
        while (true) {
            try {
                return chunk(chunkX, chunkZ);
            } catch (TileUnavailableException e) {
                if (System.nanoTime() < deadline && !Thread.currentThread().isInterrupted()) {
                    // Wait briefly and retry.
                    try {
                        Thread.sleep(500);
                        continue;
                    } catch (InterruptedException ie) {
                        // The interrupt is restored and control falls through to the fallback; the
                        // isInterrupted check keeps the next failure from sleeping again.
                        Thread.currentThread().interrupt();
                    }
                }
                // The mark is set before any cached entry is reused, so even a reused answer
                // blocks structure starts on this thread.
                USED_FALLBACK.set(Boolean.TRUE);
                long now = System.currentTimeMillis();
                if (now - lastFallbackWarning > 60_000) {
                    // Warn at most once a minute.
                    lastFallbackWarning = now;
                    CubicEarth.LOGGER.warn(
                            "Map data is unavailable ({}); answering terrain queries from the"
                                    + " built-in coarse elevation until it returns",
                            e.getMessage());
                }
                // Reuse whatever is cached for this chunk before computing a coarse one.
                EarthChunk cached = peek(chunkX, chunkZ);
                if (cached != null) {
                    return cached;
                }
                EarthChunk coarse = EarthChunk.computeCoarse(terrain(), chunkX, chunkZ);
                cache.set(slot(chunkX, chunkZ), coarse);
                return coarse;
            }
        }
    }

    /** Surface column for one block, from the cache where possible.
     *  Returns true for an exact column, false for a coarse one. */
    public boolean columnOrEstimate(int blockX, int blockZ, EarthTerrain.Column out) {
        // Shifting right by 4 floors toward negative infinity, so block -1 maps to chunk -1, not
        // 0.
        EarthChunk cached = peek(blockX >> 4, blockZ >> 4);
        try {
            // An exact cached chunk skips this branch. A direct terrain query that succeeds
            // returns true without touching the cache.
            if (cached == null || cached.coarse) {
                // No exact chunk cached: ask the terrain directly.
                terrain().column(blockX, blockZ, out);
                return true;
            }
        } catch (TileUnavailableException e) {
            // Map data unavailable: use the chunk estimate instead.
            cached = chunkOrEstimate(blockX >> 4, blockZ >> 4);
        }
        // The coarse column fills every field, then the heights are overwritten from the chunk.
        // The result is exact only when that chunk is.
        terrain().coarseColumn(blockX, blockZ, out);
        out.terrainY = cached.terrainY(blockX, blockZ);
        out.waterY = cached.waterY(blockX, blockZ);
        return !cached.coarse;
    }

    /** Whether the current thread is the server or render thread, which
     *  must not wait for map data. */
    static boolean isServerThread() {
        // The two threads are recognised by their names.
        String name = Thread.currentThread().getName();
        return name.equals("Server thread") || name.equals("Render thread");
    }

    /** @return true when {@link #chunkOrEstimate} answered coarsely on
     *    this thread since the last call; the flag resets. */
    public static boolean consumeFallbackMark() {
        boolean marked = USED_FALLBACK.get();
        if (marked) {
            USED_FALLBACK.set(Boolean.FALSE);
        }
        return marked;
    }
}
