package dev.galvimex.cubicearth.core.data;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches tiles over HTTP and keeps them in a local disk cache. Tiles the server answers 404 or 410
 * for are remembered as a marker file, so they are not requested again.
 *
 * <p>Each layer has a circuit breaker: after a failed download the layer pauses for a while
 * before it is tried again. Background tasks run on two lanes, one for urgent work and one for
 * work ahead of time; each lane runs its newest tasks first and drops the oldest once too many wait.
 */
public final class TileStore implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("Realistic Earth");
    private static final int ATTEMPTS = 3;
    private static final long MAX_PAUSE_MILLIS = 30_000L;
    private static final String MISSING_SUFFIX = ".none";

    public record Options(Path cacheDirectory, Map<TileLayer, String> urls, int downloadThreads,
                          int timeoutSeconds, String userAgent, boolean offline,
                          long maxDiskCacheBytes) {
    }

    /** @param lastError newest download failure, or {@code null} when none happened yet. */
    public record Stats(long downloads, long downloadedBytes, long diskHits, long missing,
                        long failures, int inFlight, String lastError, long lastErrorMillis,
                        long lastSuccessMillis) {
    }

    private static final ThreadLocal<boolean[]> URGENT = ThreadLocal.withInitial(() -> new boolean[1]);

    /**
     * Mark the fetches and background tasks that come from this thread as urgent, so they run on
     * the urgent lane. Returns the previous value.
     */
    public static boolean urgent(boolean urgent) {
        boolean[] flag = URGENT.get();
        boolean before = flag[0];
        flag[0] = urgent;
        return before;
    }

    public static boolean isUrgent() {
        return URGENT.get()[0];
    }

    /** A pre-fetch, which is told when the queue drops it. */
    public interface Ahead extends Runnable {
        /** Called instead of {@link #run()} when the queue had to turn it away. */
        default void dropped() {
        }
    }

    /**
     * A worker pool with its own download slots per layer.
     */
    private static final class Lane {
        final Map<TileLayer, Semaphore> slots = new EnumMap<>(TileLayer.class);
        /** Newest tasks are queued at the front, so they run first. */
        final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>() {
            @Override
            public boolean offer(Runnable task) {
                return offerFirst(task);
            }
        };
        final ThreadPoolExecutor pool;
        /** Urgency flag the jobs of this lane run with. */
        final boolean urgent;

        Lane(String threadName, int slotsOfAKind, boolean urgent) {
            this.urgent = urgent;
            for (TileLayer layer : TileLayer.values()) {
                slots.put(layer, new Semaphore(slotsOfAKind));
            }
            int threads = slotsOfAKind * TileLayer.values().length;
            AtomicInteger counter = new AtomicInteger();
            pool = new ThreadPoolExecutor(threads, threads, 20, TimeUnit.SECONDS, queue, task -> {
                Thread thread = new Thread(task, threadName + counter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
            pool.allowCoreThreadTimeOut(true);
        }

        void run(Runnable task) {
            pool.execute(new Job(task, urgent));
            // Drop the oldest waiting tasks beyond the limit.
            while (queue.size() > MOST_ASKED_AHEAD) {
                if (queue.pollLast() instanceof Job dropped && dropped.task instanceof Ahead ahead) {
                    ahead.dropped();
                }
            }
        }
    }

    /** A task that runs with the urgency flag of its lane. */
    private record Job(Runnable task, boolean urgent) implements Runnable {
        @Override
        public void run() {
            boolean before = TileStore.urgent(this.urgent);
            try {
                task.run();
            } finally {
                TileStore.urgent(before);
            }
        }
    }

    /** Most tasks a lane's queue may hold before the oldest are dropped. */
    private static final int MOST_ASKED_AHEAD = 768;

    private final Options options;
    private final HttpClient client;
    private final ExecutorService executor;
    private final Lane laterLane;
    private final Lane nowLane;
    private final ConcurrentHashMap<String, CompletableFuture<byte[]>> inFlight = new ConcurrentHashMap<>();
    /** Circuit breaker per layer: a dead server is not hammered once per column. */
    private final Map<TileLayer, Breaker> breakers = new EnumMap<>(TileLayer.class);
    private final AtomicLong downloads = new AtomicLong();
    private final AtomicLong downloadedBytes = new AtomicLong();
    private final AtomicLong diskHits = new AtomicLong();
    private final AtomicLong missing = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    /** One clean-up at a time. */
    private final AtomicBoolean pruning = new AtomicBoolean();
    private volatile String lastError;
    private volatile long lastErrorMillis;
    private volatile long lastSuccessMillis;
    private volatile boolean closed;
    private volatile boolean suspended;
    /** Threads that are downloading, so a suspend can interrupt them. */
    private final Set<Thread> downloading = ConcurrentHashMap.newKeySet();

    private static final class Breaker {
        final AtomicInteger consecutiveFailures = new AtomicInteger();
        volatile long pausedUntilMillis;
    }

    public TileStore(Options options) {
        this.options = options;
        AtomicInteger counter = new AtomicInteger();
        this.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "Cubic-Earth-Download-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(Math.max(2, options.timeoutSeconds())))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .executor(executor)
                .build();
        for (TileLayer layer : TileLayer.values()) {
            breakers.put(layer, new Breaker());
        }
        this.laterLane = new Lane("Cubic-Earth-Ahead-", Math.max(1, options.downloadThreads()), false);
        this.nowLane = new Lane("Cubic-Earth-Now-", Math.max(1, options.downloadThreads()) * 2, true);
        if (options.maxDiskCacheBytes() > 0L) {
            executor.execute(this::prune);
        }
    }

    public Options options() {
        return options;
    }

    /** Raw, undecoded PNG bytes of one tile, or {@code null} when the tile is legitimately empty. */
    public byte[] fetch(TileLayer layer, int zoom, int x, int y) {
        if (closed) {
            throw new TileUnavailableException("Tile store is closed");
        }
        Path file = pathOf(layer, zoom, x, y);
        try {
            byte[] cached = Files.readAllBytes(file);
            if (cached.length > 0) {
                diskHits.incrementAndGet();
                return cached;
            }
            // An empty file is treated as not cached.
        } catch (NoSuchFileException ignored) {
            // Not cached yet; fall through to the loader.
        } catch (IOException e) {
            LOGGER.debug("Could not read cached tile {}", file, e);
        }
        if (Files.exists(missingMarker(file))) {
            return null;
        }
        if (options.offline()) {
            throw new TileUnavailableException("Offline mode: " + describe(layer, zoom, x, y) + " is not in the cache");
        }
        if (suspended) {
            throw new TileUnavailableException("Downloads are suspended while the server stops");
        }

        String key = layer.directory() + '/' + zoom + '/' + x + '/' + y;
        CompletableFuture<byte[]> mine = new CompletableFuture<>();
        CompletableFuture<byte[]> existing = inFlight.putIfAbsent(key, mine);
        if (existing != null) {
            return await(existing, layer, zoom, x, y);
        }
        try {
            byte[] result = download(layer, zoom, x, y, file);
            mine.complete(result);
            return result;
        } catch (Throwable t) {
            mine.completeExceptionally(t);
            throw t;
        } finally {
            inFlight.remove(key, mine);
        }
    }

    /**
     * Run a task on the urgent or the ahead lane, as the calling thread is marked. Returns
     * immediately, and does nothing once the store closes.
     */
    public void background(Runnable task) {
        if (closed) {
            return;
        }
        try {
            (isUrgent() ? nowLane : laterLane).run(task);
        } catch (RejectedExecutionException ignored) {
            // Closing down.
        }
    }

    /** Delete one tile from the disk cache. */
    public void invalidate(TileLayer layer, int zoom, int x, int y) {
        try {
            Files.deleteIfExists(pathOf(layer, zoom, x, y));
        } catch (IOException e) {
            LOGGER.debug("Could not delete cached tile", e);
        }
    }

    private byte[] await(CompletableFuture<byte[]> future, TileLayer layer, int zoom, int x, int y) {
        try {
            return future.get(options.timeoutSeconds() * (long) ATTEMPTS + 10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TileUnavailableException("Interrupted while waiting for " + describe(layer, zoom, x, y));
        } catch (TimeoutException e) {
            throw new TileUnavailableException("Timed out waiting for " + describe(layer, zoom, x, y));
        } catch (ExecutionException e) {
            if (e.getCause() instanceof TileUnavailableException unavailable) {
                throw unavailable;
            }
            throw new TileUnavailableException("Could not load " + describe(layer, zoom, x, y), e.getCause());
        }
    }

    private byte[] download(TileLayer layer, int zoom, int x, int y, Path file) {
        Breaker breaker = breakers.get(layer);
        long now = System.currentTimeMillis();
        if (breaker.pausedUntilMillis > now) {
            throw new TileUnavailableException("The " + layer.directory() + " tile server is not answering ("
                    + lastError + ")");
        }
        String url = options.urls().get(layer)
                .replace("{z}", Integer.toString(zoom))
                .replace("{x}", Integer.toString(x))
                .replace("{y}", Integer.toString(y));

        boolean acquired = false;
        Semaphore slots = (isUrgent() ? nowLane : laterLane).slots.get(layer);
        downloading.add(Thread.currentThread());
        try {
            slots.acquire();
            acquired = true;

            Throwable failure = null;
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                if (closed || suspended) {
                    throw new TileUnavailableException("Tile store is closed");
                }
                if (attempt > 0) {
                    Thread.sleep(400L * attempt * attempt);
                }
                try {
                    HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                            .timeout(Duration.ofSeconds(Math.max(2, options.timeoutSeconds())))
                            .header("User-Agent", options.userAgent())
                            .GET()
                            .build();
                    HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
                    int status = response.statusCode();
                    if (status == 200 && response.body().length > 0) {
                        byte[] body = response.body();
                        store(file, body);
                        downloads.incrementAndGet();
                        downloadedBytes.addAndGet(body.length);
                        succeeded(breaker);
                        return body;
                    }
                    if (status == 404 || status == 410) {
                        markMissing(file);
                        missing.incrementAndGet();
                        succeeded(breaker);
                        return null;
                    }
                    failure = new IOException("HTTP " + status + " from " + URI.create(url).getHost());
                } catch (IOException e) {
                    failure = e;
                }
            }
            throw failed(breaker, layer, zoom, x, y, failure);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TileUnavailableException("Interrupted while downloading " + describe(layer, zoom, x, y));
        } finally {
            downloading.remove(Thread.currentThread());
            if (acquired) {
                slots.release();
            }
        }
    }

    /**
     * Refuse new downloads and interrupt the threads that are downloading.
     */
    public void suspend() {
        suspended = true;
        for (Thread thread : downloading) {
            thread.interrupt();
        }
    }

    /**
     * Allow downloads again after {@link #suspend()}.
     */
    public void resume() {
        suspended = false;
    }

    private void succeeded(Breaker breaker) {
        breaker.consecutiveFailures.set(0);
        breaker.pausedUntilMillis = 0L;
        lastSuccessMillis = System.currentTimeMillis();
        if (options.maxDiskCacheBytes() > 0L && downloads.get() % 512L == 511L) {
            executor.execute(this::prune);
        }
    }

    private TileUnavailableException failed(Breaker breaker, TileLayer layer, int zoom, int x, int y, Throwable cause) {
        failures.incrementAndGet();
        int count = breaker.consecutiveFailures.incrementAndGet();
        long pause = Math.min(MAX_PAUSE_MILLIS, 1_000L << Math.min(count, 5));
        long now = System.currentTimeMillis();
        breaker.pausedUntilMillis = now + pause;
        String reason = cause == null ? "unknown error"
                : cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        if (count == 1) {
            LOGGER.warn("Could not download {}: {}", describe(layer, zoom, x, y), reason);
        }
        lastError = reason;
        lastErrorMillis = now;
        return new TileUnavailableException("Could not download " + describe(layer, zoom, x, y) + ": " + reason, cause);
    }

    private static String describe(TileLayer layer, int zoom, int x, int y) {
        return layer.directory() + " tile " + zoom + '/' + x + '/' + y;
    }

    private Path pathOf(TileLayer layer, int zoom, int x, int y) {
        return options.cacheDirectory().resolve(layer.directory())
                .resolve(Integer.toString(zoom)).resolve(Integer.toString(x)).resolve(y + ".png");
    }

    private static Path missingMarker(Path file) {
        String name = file.getFileName().toString();
        return file.resolveSibling(name.substring(0, name.length() - 4) + MISSING_SUFFIX);
    }

    private void store(Path file, byte[] body) {
        try {
            Files.createDirectories(file.getParent());
            // Each downloader stages in its own file, so two threads writing the same tile do not
            // share a staging file.
            Path tmp = file.resolveSibling(file.getFileName() + "." + Thread.currentThread().threadId() + ".tmp");
            Files.write(tmp, body);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // Some filesystems do not support atomic rename.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Caching is an optimisation; the tile is already in memory.
            LOGGER.debug("Could not cache tile {}", file, e);
        }
    }

    private void markMissing(Path file) {
        try {
            Files.createDirectories(file.getParent());
            Path marker = missingMarker(file);
            if (!Files.exists(marker)) {
                Files.createFile(marker);
            }
        } catch (IOException e) {
            LOGGER.debug("Could not record missing tile {}", file, e);
        }
    }

    /** Delete the oldest cached tiles once the disk cache exceeds its limit. */
    private void prune() {
        long limit = options.maxDiskCacheBytes();
        if (limit <= 0L || !pruning.compareAndSet(false, true)) {
            return;
        }
        try {
            Path root = options.cacheDirectory();
            if (!Files.isDirectory(root)) {
                return;
            }
            List<TileEntry> entries = new ArrayList<>();
            long total = 0L;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path path : (Iterable<Path>) files::iterator) {
                    String name = path.getFileName().toString();
                    if (!name.endsWith(".png")) {
                        continue;
                    }
                    try {
                        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                        if (attributes.isRegularFile()) {
                            entries.add(new TileEntry(path, attributes.size(),
                                    attributes.lastModifiedTime().toMillis()));
                            total += attributes.size();
                        }
                    } catch (IOException ignored) {
                        // Vanished or unreadable; skip it.
                    }
                }
            }
            if (total <= limit) {
                return;
            }
            entries.sort(Comparator.comparingLong(TileEntry::modified));
            long target = limit - limit / 10L; // leave 10 % headroom, so we do not prune every time
            int removed = 0;
            for (TileEntry entry : entries) {
                if (total <= target) {
                    break;
                }
                try {
                    Files.deleteIfExists(entry.path());
                    total -= entry.size();
                    removed++;
                } catch (IOException ignored) {
                    // Skip it and try the next.
                }
            }
            LOGGER.info("Tile cache exceeded {} MB; removed the {} oldest tiles", limit >> 20, removed);
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Tile cache clean-up failed", e);
        } finally {
            pruning.set(false);
        }
    }

    public Stats stats() {
        return new Stats(downloads.get(), downloadedBytes.get(), diskHits.get(), missing.get(),
                failures.get(), inFlight.size(), lastError, lastErrorMillis, lastSuccessMillis);
    }

    /** True while the latest download failure is newer than the latest success. */
    public boolean isFailing() {
        return lastErrorMillis > lastSuccessMillis;
    }

    @Override
    public void close() {
        closed = true;
        laterLane.pool.shutdownNow();
        nowLane.pool.shutdownNow();
        executor.shutdownNow();
    }
}
