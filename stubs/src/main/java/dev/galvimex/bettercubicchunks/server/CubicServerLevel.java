/*
 * Stand-in for the companion mod bettercubicchunks's CubicServerLevel, which can't be had here
 * (plain; see README). Cube loading and sending are not stood in for, so it does nothing and
 * knows no cube.
 */
package dev.galvimex.bettercubicchunks.server;

import dev.galvimex.bettercubicchunks.core.CubeStatus;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** A server level's cube data. */
public class CubicServerLevel {

    /**
     * Keeps the cubes within {@code radius} of the given cube loaded for {@code ticks} ticks, as
     * a player there would; a no-op here.
     */
    public void addTemporaryViewer(int cubeX, int cubeY, int cubeZ, int radius, int ticks) {
    }

    /** The status of the loaded cube under {@code cubeKey} (see CubePos.asLong), or null when not loaded. */
    @Nullable
    public CubeStatus statusOf(long cubeKey) {
        return null;
    }

    /** What sends cubes to {@code player}. */
    public Sender sender(ServerPlayer player) {
        return new Sender();
    }

    /** The generation queue as {@code name=value} pairs: {@code pending=N inFlight=N}. */
    public String debugSummary() {
        return "pending=0 inFlight=0";
    }

    /** Sends cubes to one player. */
    public static final class Sender {

        /** Where the cube under {@code cubeKey} stands in sending to the player. */
        public String describe(long cubeKey) {
            return "not sent";
        }
    }
}
