/*
 * Stand-in for Minecraft's RenderSystem (com.mojang.blaze3d), which can't be had here (plain; see README):
 * fog state, which is none as nothing is drawn.
 */
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    public static float getShaderFogStart() {
        return 0;
    }

    public static float getShaderFogEnd() {
        return 0;
    }

    /** The fog colour as red, green, blue and alpha. */
    public static float[] getShaderFogColor() {
        return new float[] {0, 0, 0, 0};
    }
}
