/*
 * Stand-in for Minecraft's ViewArea, which can't be had here (plain; see README): the grid of render
 * sections around the camera, of which nothing is kept.
 */
package net.minecraft.client.renderer;

public class ViewArea {
}
