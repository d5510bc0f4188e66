/*
 * Stand-in for the Fabric API's WorldRenderContext, which can't be had here (plain; see README).
 * Rendering is inert here, so it holds nothing.
 */
package net.fabricmc.fabric.api.client.rendering.v1;

/** What a world render event hands its callbacks about the frame. */
public interface WorldRenderContext {
}
