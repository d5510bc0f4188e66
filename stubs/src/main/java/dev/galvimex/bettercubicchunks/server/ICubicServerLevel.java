/*
 * Stand-in for the companion mod bettercubicchunks's ICubicServerLevel, which can't be had here
 * (plain; see README). The stand-in ServerLevel implements it, as the woven class would.
 */
package dev.galvimex.bettercubicchunks.server;

import org.jetbrains.annotations.Nullable;

/** What the companion mod adds to a server level. */
public interface ICubicServerLevel {

    /** The level's cube data, or null when the level is not cubic. */
    @Nullable
    CubicServerLevel bcc$cubic();
}
