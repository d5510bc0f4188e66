/*
 * Stand-in for the companion mod bettercubicchunks's gravity frame, which can't be had here
 * (plain; see README).
 */
package dev.galvimex.bettercubicchunks.cube.gravity;

import net.minecraft.world.phys.Vec3;

/** The frame gravity gives an entity; {@code up} is the unit vector away from the ground. */
public record GravityFrame(Vec3 up) {
}
