/*
 * Serves decoded elevation, water and tree tiles. Each getter wraps X and clamps Y, then looks up
 * its own TileCache; on a miss it fetches PNG bytes from the TileStore and decodes them. A null
 * fetch yields a fallback: a uniform 0.0 elevation tile or OverlayTile.MISSING. A decode failure
 * goes through retry, which deletes the cached file and downloads once more. prefetch runs the
 * same getters on the store's background lanes, and close shuts the store before emptying the
 * caches.
 */
package dev.galvimex.cubicearth.core.data;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source of all elevation and overlay tiles, with in-memory caching. A tile whose file cannot be
 * retrieved or decoded raises {@link TileUnavailableException}.
 */
public final class TileRepository implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("Realistic Earth");

    /**
     * Lets retry take the decode methods, which throw the checked IOException that
     * java.util.function.Function cannot.
     */
    @FunctionalInterface
    private interface Decoder<T> {
        T decode(byte[] png) throws IOException;
    }

    private final TileStore store;
    private final TileCache<ElevationTile> elevation;
    private final TileCache<OverlayTile> water;
    private final TileCache<OverlayTile> trees;
    /** Tiles already queued for a prefetch, so the same tile is not queued twice. */
    private final Set<String> askedLater = ConcurrentHashMap.newKeySet();
    /**
     * Same role as askedLater, but for prefetches asked from a thread marked urgent.
     */
    private final Set<String> askedNow = ConcurrentHashMap.newKeySet();

    /**
     * elevationTiles goes to the elevation cache; water and trees each get their own cache built
     * with overlayTiles.
     */
    public TileRepository(TileStore store, int elevationTiles, int overlayTiles) {
        this.store = store;
        this.elevation = new TileCache<>(elevationTiles);
        this.water = new TileCache<>(overlayTiles);
        this.trees = new TileCache<>(overlayTiles);
    }

    public TileStore store() {
        return store;
    }

    public ElevationTile elevation(int zoom, int x, int y) {
        // Normalising before the key is built makes x = -1 and x = 2^zoom - 1 share one cache
        // entry and one disk file.
        int wrappedX = wrap(x, zoom);
        int clampedY = clamp(y, zoom);
        return elevation.get(TileCache.key(zoom, wrappedX, clampedY), key -> {
            byte[] png = store.fetch(TileLayer.ELEVATION, zoom, wrappedX, clampedY);
            if (png == null) {
                // Null means the store knows the tile is empty (a 404/410 marker), so a flat tile
                // is cached instead of retrying.
                return ElevationTile.uniform(0.0F);
            }
            try {
                return ElevationTile.decode(png);
            } catch (IOException first) {
                return retry(TileLayer.ELEVATION, zoom, wrappedX, clampedY, first,
                        ElevationTile::decode, ElevationTile.uniform(0.0F));
            }
        });
    }

    public OverlayTile water(int zoom, int x, int y) {
        int wrappedX = wrap(x, zoom);
        int clampedY = clamp(y, zoom);
        return water.get(TileCache.key(zoom, wrappedX, clampedY), key -> {
            byte[] png = store.fetch(TileLayer.WATER, zoom, wrappedX, clampedY);
            if (png == null) {
                return OverlayTile.MISSING;
            }
            try {
                return OverlayTile.decodeWater(png);
            } catch (IOException first) {
                return retry(TileLayer.WATER, zoom, wrappedX, clampedY, first,
                        OverlayTile::decodeWater, OverlayTile.MISSING);
            }
        });
    }

    public OverlayTile trees(int zoom, int x, int y) {
        int wrappedX = wrap(x, zoom);
        int clampedY = clamp(y, zoom);
        return trees.get(TileCache.key(zoom, wrappedX, clampedY), key -> {
            byte[] png = store.fetch(TileLayer.TREES, zoom, wrappedX, clampedY);
            if (png == null) {
                return OverlayTile.MISSING;
            }
            try {
                return OverlayTile.decodeTrees(png);
            } catch (IOException first) {
                return retry(TileLayer.TREES, zoom, wrappedX, clampedY, first,
                        OverlayTile::decodeTrees, OverlayTile.MISSING);
            }
        });
    }

    /**
     * Load a tile in the background, unless it is already known to the cache or already queued.
     */
    public void prefetch(TileLayer layer, int zoom, int x, int y) {
        int wrappedX = wrap(x, zoom);
        int clampedY = clamp(y, zoom);
        // Checking the layer's cache first skips queuing a tile that is already held.
        TileCache<?> cache = layer == TileLayer.ELEVATION ? elevation
                : layer == TileLayer.WATER ? water : trees;
        if (cache.isKnown(TileCache.key(zoom, wrappedX, clampedY))) {
            return;
        }
        // Urgent and ahead-of-time requests are tracked separately, as they run on different lanes.
        Set<String> asked = TileStore.isUrgent() ? askedNow : askedLater;
        // The layer ordinal keeps equal coordinates on different layers apart, e.g. "0/12/5/7" for
        // elevation against "1/12/5/7" for water.
        String id = layer.ordinal() + "/" + zoom + "/" + wrappedX + "/" + clampedY;
        // add returns false when the id is already queued on this lane.
        if (!asked.add(id)) {
            return;
        }
        store.background(new TileStore.Ahead() {
            @Override
            public void run() {
                // The id is freed as soon as the task starts, so a new request can queue again;
                // the cache check in prefetch then stops repeated work.
                asked.remove(id);
                try {
                    switch (layer) {
                        case ELEVATION -> elevation(zoom, wrappedX, clampedY);
                        case WATER -> water(zoom, wrappedX, clampedY);
                        default -> trees(zoom, wrappedX, clampedY);
                    }
                } catch (RuntimeException ignored) {
                    // The caller that needs this tile will meet the failure itself.
                }
            }

            @Override
            public void dropped() {
                // A task the lane dropped frees its id, or that tile could never be prefetched
                // again.
                asked.remove(id);
            }
        });
    }

    /**
     * Download a cached tile that failed to decode once more. A second decoding failure removes the
     * file again and throws.
     */
    private <T> T retry(TileLayer layer, int zoom, int x, int y, IOException first,
                        Decoder<T> decoder, T whenMissing) {
        LOGGER.warn("Cached {} tile {}/{}/{} is unreadable ({}); downloading it again",
                layer.directory(), zoom, x, y, first.getMessage());
        // The corrupt file must go first, or fetch would read the same bytes from disk instead of
        // downloading.
        store.invalidate(layer, zoom, x, y);
        byte[] png = store.fetch(layer, zoom, x, y);
        if (png == null) {
            return whenMissing;
        }
        try {
            return decoder.decode(png);
        } catch (IOException second) {
            // Deleting the second bad copy makes the next request download afresh rather than fail
            // on the cached file.
            store.invalidate(layer, zoom, x, y);
            throw new TileUnavailableException("The " + layer.directory() + " tile " + zoom + '/'
                    + x + '/' + y + " is corrupt", second);
        }
    }

    /** Wrap the X tile coordinate around the world. */
    private static int wrap(int x, int zoom) {
        // For zoom 2, n = 4: x = -1 gives -1 % 4 = -1, plus 4 is 3; x = 9 gives 1.
        int n = 1 << zoom;
        int wrapped = x % n;
        return wrapped < 0 ? wrapped + n : wrapped;
    }

    /** Clamp the Y tile coordinate to the rows that exist at this zoom. */
    private static int clamp(int y, int zoom) {
        // For zoom 2, y = 7 becomes 3 and y = -2 becomes 0, as rows do not wrap.
        int n = 1 << zoom;
        if (y < 0) {
            return 0;
        }
        return Math.min(y, n - 1);
    }

    public int cachedElevationTiles() {
        return elevation.size();
    }

    public int cachedOverlayTiles() {
        return water.size() + trees.size();
    }

    @Override
    public void close() {
        // Closing the store first makes getters that miss the cache throw from fetch instead of
        // refilling the caches being cleared.
        store.close();
        elevation.clear();
        water.clear();
        trees.clear();
    }
}
