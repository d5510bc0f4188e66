/*
 * Runs TileStore and TileRepository against tiles that TestTiles serves from a temporary folder.
 * Each test gets its own download cache under the same temporary folder. The tests check decoded
 * pixel values, x wrapping, the on-disk marker for a missing tile, pausing a layer after a server
 * error, and re-downloading a damaged cached file. The try-with-resources blocks close the
 * repository or store before the server.
 */
package dev.galvimex.cubicearth.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.cubicearth.TestTiles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tile download and disk cache: TileStore and TileRepository against a static server on 127.0.0.1. */
class TileRepositoryTest {

    /**
     * JUnit gives each test a new empty folder, so no cached file is carried over from one test to
     * the next.
     */
    @TempDir
    Path dir;

    @Test
    void servedTilesDecodeAndMissingOnesAreAskedForOnce() throws Exception {
        try (TestTiles tiles = new TestTiles(dir.resolve("served"));
             TileRepository repository = tiles.repository(dir.resolve("cache"))) {
            // The elevation at pixel x is x*10-100, so pixel 0 reads -100 and pixel 255 reads
            // 255*10-100 = 2450. The asserts below therefore show that get takes x first.
            tiles.put(TileLayer.ELEVATION, 3, 4, 2, TestTiles.elevation((x, y) -> x * 10 - 100));
            ElevationTile tile = repository.elevation(3, 4, 2);
            assertEquals(-100f, tile.get(0, 7));
            assertEquals(2450f, tile.get(255, 0));
            // x wraps: tile 12 at zoom 3 is tile 4
            assertEquals(tile, repository.elevation(3, 12, 2));

            // Water tile 3/1/1 was never served. The repository reports it as missing and writes a
            // .none marker in the cache tree.
            assertTrue(repository.water(3, 1, 1).isMissing());
            assertTrue(Files.exists(dir.resolve("cache/water/3/1/1.none")));
            // Asking the store again returns null, and the missing count is still one after that
            // repeat, which is the "asked for once" this test is named for.
            assertNull(repository.store().fetch(TileLayer.WATER, 3, 1, 1));
            assertEquals(1, repository.store().stats().missing());
            assertEquals(1, repository.store().stats().downloads());
            // a missing elevation tile reads as sea level
            assertEquals(0f, repository.elevation(3, 0, 0).get(5, 5));
        }
    }

    @Test
    void serverErrorPausesTheLayer() throws Exception {
        try (TestTiles tiles = new TestTiles(dir.resolve("served"))) {
            AtomicInteger requests = new AtomicInteger();
            // The server gets an extra context that answers every request with status 500 and no
            // body (length -1) and counts the requests.
            tiles.server().createContext("/broken", exchange -> {
                requests.incrementAndGet();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            });
            String url = "http://127.0.0.1:" + tiles.server().getAddress().getPort() + "/broken/{z}/{x}/{y}.png";
            try (TileStore store = new TileStore(new TileStore.Options(dir.resolve("cache"),
                    Map.of(TileLayer.ELEVATION, url), 1, 5, "test", false, 0))) {
                // The first fetch reaches the server and fails with the layer's exception type.
                assertThrows(TileUnavailableException.class, () -> store.fetch(TileLayer.ELEVATION, 1, 0, 0));
                // The count is taken after the first failure, so the check below doesn't depend on
                // how many requests that failure made.
                int asked = requests.get();
                TileUnavailableException paused = assertThrows(TileUnavailableException.class,
                        () -> store.fetch(TileLayer.ELEVATION, 1, 1, 0));
                assertTrue(paused.getMessage().contains("not answering"), paused.getMessage());
                assertEquals(asked, requests.get());
                assertTrue(store.isFailing());
            }
        }
    }

    @Test
    void corruptCachedTileIsFetchedAgain() throws Exception {
        try (TestTiles tiles = new TestTiles(dir.resolve("served"));
             TileRepository repository = tiles.repository(dir.resolve("cache"))) {
            // Every pixel reads 700, so any sampled point shows whether the real tile was decoded.
            tiles.put(TileLayer.ELEVATION, 2, 1, 1, TestTiles.elevation((x, y) -> 700));
            Path cached = dir.resolve("cache/elevation/2/1/1.png");
            Files.createDirectories(cached.getParent());
            // Three bytes are put where the cached PNG goes, in the cache/<layer>/<z>/<x>/<y>.png
            // layout. They can't be decoded as an image.
            Files.write(cached, new byte[]{1, 2, 3});
            assertEquals(700f, repository.elevation(2, 1, 1).get(9, 9));
            assertEquals(1, repository.store().stats().downloads());
            // One download plus a file larger than 3 bytes shows that the damaged file was
            // replaced by the downloaded tile.
            assertTrue(Files.size(cached) > 3);
        }
    }
}
