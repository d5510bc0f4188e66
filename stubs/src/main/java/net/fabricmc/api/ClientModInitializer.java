/*
 * Stand-in for the Fabric loader and API's ClientModInitializer, which can't be had here (plain; see README).
 */
package net.fabricmc.api;

/** A mod's client entry point; the host calls {@link #onInitializeClient} once at client start-up. */
public interface ClientModInitializer {

    void onInitializeClient();
}
