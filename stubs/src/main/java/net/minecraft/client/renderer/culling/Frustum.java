/*
 * Stand-in for Minecraft's Frustum, which can't be had here (plain; see README): the view volume, which
 * holds every box as nothing is drawn.
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
