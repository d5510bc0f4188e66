/*
 * Stand-in for Minecraft's Camera, which can't be had here (plain; see README): the view, at the origin
 * looking south, as nothing is drawn.
 */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    public Vec3 getPosition() {
        return new Vec3(0, 0, 0);
    }

    public Vector3f getLookVector() {
        return new Vector3f(0, 0, 1);
    }
}
