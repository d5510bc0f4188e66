/*
 * Stand-in for Minecraft's RenderTarget (com.mojang.blaze3d), which can't be had here (plain; see README):
 * a frame buffer, of which nothing is kept.
 */
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
