package dev.galvimex.cubicearth.worldgen;

import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.data.TileRepository;
import dev.galvimex.cubicearth.core.data.TileStore;

/**
 * The process's one {@link TileRepository}, built lazily from {@link EarthConfig} on first use.
 */
public final class EarthData {
    private EarthData() {}

    private static volatile TileRepository repository;

    public static TileRepository tiles() {
        TileRepository repo = repository;
        if (repo == null) {
            synchronized (EarthData.class) {
                repo = repository;
                if (repo == null) {
                    EarthConfig cfg = EarthConfig.get();
                    TileStore store = new TileStore(new TileStore.Options(
                            cfg.cacheDirectory(),
                            cfg.data().urls(),
                            cfg.data().downloadThreads(),
                            cfg.data().timeoutSeconds(),
                            "CubicEarth (Minecraft mod; cubicearth)",
                            cfg.data().offline(),
                            cfg.data().maxCacheSizeMB() * 1024L * 1024L));
                    repo = new TileRepository(store, cfg.memory().elevationTiles(), cfg.memory().overlayTiles());
                    repository = repo;
                    CubicEarth.LOGGER.info("Map tiles are cached in {}{}", cfg.cacheDirectory().toAbsolutePath(),
                            cfg.data().offline() ? " (offline: nothing is downloaded)" : "");
                }
            }
        }
        return repo;
    }

    /** The repository, or null if nothing has asked for it yet. */
    public static TileRepository tilesIfStarted() {
        return repository;
    }

    /** Resumes the tile store when a server starts. */
    public static void serverStarting() {
        TileRepository repo = repository;
        if (repo != null) repo.store().resume();
    }

    /** Suspends the tile store when a server stops. */
    public static void serverStopping() {
        TileRepository repo = repository;
        if (repo != null) repo.store().suspend();
    }
}
