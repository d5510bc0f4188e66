/*
 * Stand-in for the companion mod bettercubicchunks's ClientRealTerrain, which can't be had here
 * (plain; see README). The client draws no real terrain beyond its loaded cubes here.
 */
package dev.galvimex.bettercubicchunks.client;

/** How far the client draws real terrain. */
public final class ClientRealTerrain {

    /** The distance in blocks to which real terrain is drawn; none here. */
    public static int radius() {
        return 0;
    }
}
