/*
 * Checks the tile cache from outside through get, peek, size and isKnown. The first test traces
 * recency order by hand as keys are added, hit and evicted. The second holds one load open with
 * two latches while a second caller asks for the same key. The third makes the loader throw and
 * then checks that the key stays unknown until a later load succeeds.
 */
package dev.galvimex.cubicearth.core.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Covers {@link TileCache}: LRU eviction, one shared load for concurrent askers, failures left uncached. */
class TileCacheTest {

    /**
     * The trace works like this: keys 1 to 4 fill the cache, then a hit on 1 leaves the recency
     * order 2, 3, 4, 1 with 2 oldest. Adding 5 evicts 2, and reloading 2 evicts 3.
     */
    @Test
    void evictsTheLeastRecentlyUsedBeyondCapacity() {
        TileCache<String> cache = new TileCache<>(1); // raised to the floor of 4
        AtomicInteger loads = new AtomicInteger();
        // The loader counts its calls, so the load total shows which gets were hits and which were
        // misses.
        TileCache.Loader<String> loader = key -> {
            loads.incrementAndGet();
            return "tile " + key;
        };
        for (long key = 1; key <= 4; key++) cache.get(key, loader);
        assertEquals("tile 1", cache.get(1, loader)); // a hit, and 1 becomes the most recent
        assertEquals(4, loads.get());
        // Key 5 is a miss at full capacity, so the oldest entry, 2, goes.
        cache.get(5, loader);
        // peek takes no loader, so these checks can't cause loads of their own.
        assertNull(cache.peek(2));
        assertEquals("tile 1", cache.peek(1));
        assertEquals(4, cache.size());
        // Key 2 is now the sixth load. Key 3 is the oldest entry whether or not the peeks above
        // counted as uses, so 3 is the one evicted.
        cache.get(2, loader);
        assertEquals(6, loads.get());
        assertNull(cache.peek(3));
    }

    @Test
    @Timeout(10)
    void concurrentAskersForOneKeyShareOneLoad() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        // started tells the test that the first load is running, and release keeps that load
        // blocked until the second caller is parked.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        TileCache<Object> cache = new TileCache<>(8);
        TileCache.Loader<Object> loader = key -> {
            loads.incrementAndGet();
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return new Object();
        };
        // supplyAsync runs the first get on the common pool, and that get enters the loader and
        // blocks on release.
        CompletableFuture<Object> first = CompletableFuture.supplyAsync(() -> cache.get(7, loader));
        // Waiting here makes sure the second get arrives while the first load is still in
        // progress, and not after it has finished.
        started.await();
        CompletableFuture<Object> second = new CompletableFuture<>();
        Thread waiter = new Thread(() -> second.complete(cache.get(7, loader)));
        waiter.start();
        while (waiter.getState() != Thread.State.WAITING) Thread.onSpinWait();
        release.countDown();
        // Each load returns a new Object, so identical results together with a load count of one
        // prove that the second caller shared the first load.
        assertSame(first.get(), second.get());
        assertEquals(1, loads.get());
    }

    @Test
    void aFailedLoadIsNotCached() {
        TileCache<String> cache = new TileCache<>(8);
        TileUnavailableException failure = new TileUnavailableException("offline");
        // assertSame shows that the loader's own exception instance reaches the caller without
        // being wrapped.
        assertSame(failure, assertThrows(TileUnavailableException.class, () -> cache.get(3, key -> {
            throw failure;
        })));
        // After the failure the key is not recorded, so the next get calls its loader again and
        // caches that result.
        assertFalse(cache.isKnown(3));
        assertEquals("tile", cache.get(3, key -> "tile"));
        assertTrue(cache.isKnown(3));
    }
}
