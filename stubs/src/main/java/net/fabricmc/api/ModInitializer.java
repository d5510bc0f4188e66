/*
 * Stand-in for the Fabric loader and API's ModInitializer, which can't be had here (plain; see README).
 */
package net.fabricmc.api;

/** A mod's common entry point; the host calls {@link #onInitialize} once at start-up. */
public interface ModInitializer {

    void onInitialize();
}
