/*
 * Stand-in for Minecraft's AABB, which can't be had here (plain; see README): a box between two
 * corners.
 */
package net.minecraft.world.phys;

/** An axis-aligned box, from its minimum to its maximum corner. */
public class AABB {
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
    }
}
