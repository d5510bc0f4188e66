package dev.galvimex.cubicearth.worldgen;

import org.jetbrains.annotations.Nullable;

/**
 * The Earth world being generated on the calling thread, or {@code null} outside a
 * {@link #run} scope.
 */
public final class EarthScope {

    private static final ThreadLocal<EarthWorld> CURRENT = new ThreadLocal<>();

    private EarthScope() {
    }

    @Nullable
    public static EarthWorld current() {
        return CURRENT.get();
    }

    /**
     * Runs {@code action} with {@code world} scoped on the calling thread, restoring the prior
     * scope afterwards.
     */
    static void run(EarthWorld world, Runnable action) {
        EarthWorld previous = CURRENT.get();
        CURRENT.set(world);
        try {
            action.run();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
