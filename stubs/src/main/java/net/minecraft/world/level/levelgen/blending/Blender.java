/*
 * Stand-in for Minecraft's Blender, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.blending;

/** Blends new terrain into old chunks; inert here. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    /** The blender that blends nothing. */
    public static Blender empty() {
        return EMPTY;
    }
}
