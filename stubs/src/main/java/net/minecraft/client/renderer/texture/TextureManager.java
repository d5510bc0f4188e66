/*
 * Stand-in for Minecraft's TextureManager, which can't be had here (plain; see README): hands out one
 * inert texture for every id.
 */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final AbstractTexture texture = new AbstractTexture();

    public AbstractTexture getTexture(ResourceLocation id) {
        return texture;
    }
}
