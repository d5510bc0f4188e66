/*
 * Stand-in for Minecraft's ClipContext, which can't be had here (plain; see README): a ray to cast
 * through a level, from one point to another.
 */
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    /**
     * A ray from {@code from} to {@code to}, meeting blocks by their {@code block} shapes and the
     * {@code fluid} fluids, cast for {@code entity}. Levels keep no blocks to meet here, so nothing of
     * it is kept.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
    }

    /** Which shape of a block the ray meets. */
    public enum Block {
        VISUAL
    }

    /** Which fluids the ray meets. */
    public enum Fluid {
        NONE
    }
}
