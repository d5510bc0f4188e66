/*
 * Stand-in for Minecraft's RelativeMovement, which can't be had here (plain; see README). The parts of a
 * teleport that are sent to the client relative to where the entity was.
 */
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
