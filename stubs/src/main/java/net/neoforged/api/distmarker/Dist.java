/*
 * Stand-in for NeoForge's Dist, which can't be had here (plain; see README).
 */
package net.neoforged.api.distmarker;

/** The side the game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
