/*
 * Stand-in for the companion mod bettercubicchunks's SurfaceMap, which can't be had here (plain;
 * see README). Rendering is inert here, so drawing does nothing.
 */
package dev.galvimex.bettercubicchunks.client.map;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;

import org.joml.Matrix4f;

/** A top-down map of a surface, drawn from the columns its source describes. */
public final class SurfaceMap {

    private SurfaceMap() {
    }

    /** A map of {@code source}'s surface; {@link #close} releases it. */
    public static SurfaceMap of(LodSurfaceSource source) {
        return new SurfaceMap();
    }

    /**
     * Draws the area from {@code x0, z0} to {@code x1, z1} (in blocks) centred on
     * {@code centreX, centreZ}, with {@code pose} taking blocks to the screen; {@code sample} is
     * blocks per screen pixel. A no-op here.
     */
    public void draw(Matrix4f pose, double centreX, double centreZ, double x0, double z0, double x1, double z1,
            double sample, float brightness, float alpha) {
    }

    /** Releases what the map holds; nothing here. */
    public void close() {
    }
}
