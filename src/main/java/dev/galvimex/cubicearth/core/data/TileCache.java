package dev.galvimex.cubicearth.core.data;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * A small thread-safe LRU cache (access-ordered LinkedHashMap) with in-flight de-duplication: two threads
 * asking for the same missing tile share one load instead of racing to fetch it twice.
 *
 * Only success is cached. A loader that throws is forgotten, so the next caller retries instead of being handed
 * a poisoned entry.
 */
public final class TileCache<V> {

    /** Loads a value for a key, blocking until it is available. */
    @FunctionalInterface
    public interface Loader<V> {
        V load(long key);
    }

    private final int capacity;
    private final LinkedHashMap<Long, V> entries;
    private final Map<Long, CompletableFuture<V>> pending = new HashMap<>();

    public TileCache(int capacity) {
        this.capacity = Math.max(4, capacity);
        this.entries = new LinkedHashMap<>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, V> eldest) {
                return size() > TileCache.this.capacity;
            }
        };
    }

    /**
     * Returns the cached value for {@code key}, loading it once if absent. Only the caller that registered the
     * in-flight marker runs the loader; everyone else waits for its result.
     */
    public V get(long key, Loader<V> loader) {
        CompletableFuture<V> future;
        boolean owner = false;
        synchronized (entries) {
            V cached = entries.get(key);
            if (cached != null) {
                return cached;
            }
            future = pending.get(key);
            if (future == null) {
                future = new CompletableFuture<>();
                pending.put(key, future);
                owner = true;
            }
        }
        if (!owner) {
            try {
                return future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TileUnavailableException("Interrupted while waiting for map data");
            } catch (ExecutionException e) {
                if (e.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw new TileUnavailableException("Map data could not be loaded", e.getCause());
            }
        }
        try {
            V value = loader.load(key);
            synchronized (entries) {
                entries.put(key, value);
                pending.remove(key);
            }
            future.complete(value);
            return value;
        } catch (Throwable t) {
            synchronized (entries) {
                pending.remove(key);
            }
            future.completeExceptionally(t);
            throw t;
        }
    }

    /** True when the value is cached or currently in flight. */
    public boolean isKnown(long key) {
        synchronized (entries) {
            return entries.containsKey(key) || pending.containsKey(key);
        }
    }

    /** The cached value, or null; never loads. */
    public V peek(long key) {
        synchronized (entries) {
            return entries.get(key);
        }
    }

    public int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    public int capacity() {
        return capacity;
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /** Packs tile coordinates into a 64-bit key (24 bits per axis, zoom above bit 48). */
    public static long key(int zoom, int x, int y) {
        return ((long) zoom << 48) | ((long) (x & 0xFFFFFF) << 24) | (y & 0xFFFFFF);
    }
}
