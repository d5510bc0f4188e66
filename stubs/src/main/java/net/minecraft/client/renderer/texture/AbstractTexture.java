/*
 * Stand-in for Minecraft's AbstractTexture, which can't be had here (plain; see README): an inert texture.
 */
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    /** Sets smooth filtering and mipmapping: inert here. */
    public void setFilter(boolean blur, boolean mipmap) {
    }
}
