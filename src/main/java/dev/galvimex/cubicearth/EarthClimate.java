/*
 * Decides whether Earth climate rules apply to the current caller. A per-thread counter, raised by
 * enter and lowered by exit, marks code that runs inside an Earth scope, and a replaceable
 * supplier lets the client add its own test. isEarth classifies a level by its chunk generator on
 * the server and by its dimension type elsewhere. Each enter must be paired with an exit on the
 * same thread, or that thread keeps seeing the climate as active.
 */
package dev.galvimex.cubicearth;

import dev.galvimex.cubicearth.worldgen.CubeEarthGenerator;
import dev.galvimex.cubicearth.worldgen.EarthChunkGenerator;

import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Tells whether the Earth climate model is in effect for the current caller.
 *
 * <p>Code running inside {@link #enter()} / {@link #exit()} on this thread sees
 * it as active, as does the client whenever {@link #clientCheck} says so.
 */
public final class EarthClimate {

    /**
     * Key cubicearth:earth; isEarth matches non-server levels against it.
     */
    public static final ResourceKey<DimensionType> DIMENSION =
            ResourceKey.create(Registries.DIMENSION_TYPE, CubicEarth.id("earth"));

    public static final int WARM_Y = 64;

    /** Per-thread nesting depth of enter/exit calls. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Extra client-side check; replaced by EarthClientClimate on the client.
     */
    public static volatile BooleanSupplier clientCheck = () -> false;

    private EarthClimate() {
    }

    public static boolean active() {
        // The thread's count is checked first, so the client supplier only runs when no scope is
        // open on this thread.
        return DEPTH.get()[0] > 0 || clientCheck.getAsBoolean();
    }

    public static void enter() {
        // Scopes nest: two enters followed by one exit leave the depth at 1, so the climate stays
        // active.
        DEPTH.get()[0]++;
    }

    public static void exit() {
        // An exit with no matching enter takes the depth below zero, and active then needs more
        // than one enter to become true again.
        DEPTH.get()[0]--;
    }

    /**
     * Whether the level is an Earth world: on the server by its chunk generator,
     * elsewhere by its dimension type.
     */
    public static boolean isEarth(Level level) {
        // Server levels are classified by generator, so either Earth generator type counts
        // whatever dimension type the level uses.
        if (level instanceof ServerLevel server) {
            ChunkGenerator generator = server.getChunkSource().getGenerator();
            return generator instanceof EarthChunkGenerator
                    || generator instanceof CubeEarthGenerator;
        }
        return level.dimensionTypeRegistration().is(DIMENSION);
    }
}
