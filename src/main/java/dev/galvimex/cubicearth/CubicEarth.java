/*
 * Holds the mod's id, display name and shared logger, builds resource ids in the mod's namespace,
 * and runs a loader-independent bootstrap whose only work is logging the platform name once.
 */
package dev.galvimex.cubicearth;

import dev.galvimex.bettercubicchunks.platform.Services;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared identity and bootstrap for the CubicEarth platform jars.
 */
public final class CubicEarth {
    public static final String MOD_ID = "cubicearth";
    public static final String MOD_NAME = "Realistic Earth";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    /**
     * Set by the first init call and never cleared, so later calls return early; volatile makes
     * the change visible to other threads.
     */
    private static volatile boolean initialised;

    private CubicEarth() {
    }

    public static ResourceLocation id(String path) {
        // Every id is placed under MOD_ID, so id("earth") gives cubicearth:earth.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Bootstrap that runs identically on every loader. Idempotent: only the
     * first call does anything.
     */
    public static void init() {
        if (initialised) {
            return;
        }
        // The flag is raised before the log line, so any later call, including one made while
        // logging runs, returns at the check above.
        initialised = true;

        LOGGER.info("{} loading on {}", MOD_NAME, Services.PLATFORM.getPlatformName());
    }
}
