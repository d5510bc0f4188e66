/*
 * Stand-in for the companion mod bettercubicchunks's CubeGenRegion, which can't be had here
 * (plain; see README).
 */
package dev.galvimex.bettercubicchunks.server.gen;

import net.minecraft.world.level.WorldGenLevel;

/** The region a cube is decorated in. */
public interface CubeGenRegion extends WorldGenLevel {

    /** How deeply the placement running now is nested inside another; 0 at the top. */
    int placementDepth();
}
