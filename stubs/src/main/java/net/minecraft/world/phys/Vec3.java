/*
 * Stand-in for Minecraft's Vec3, which can't be had here (plain; see README). Holds x, y and z.
 */
package net.minecraft.world.phys;

public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
