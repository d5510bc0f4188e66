/*
 * Stand-in for Minecraft's Entity, which can't be had here (plain; see README). Keeps its level, position
 * and rotation, and moves on teleportTo; it never rides or carries anything.
 */
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class Entity {
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /**
     * Moves the entity to the absolute position and rotation in {@code level}; {@code relative} only shapes
     * what a client would be sent, so it changes nothing here. Always succeeds.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
            float yRot, float xRot) {
        this.level = level;
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        return true;
    }

    public boolean isRemoved() {
        return false;
    }

    /** The entity at the bottom of the stack this one rides: itself, as nothing rides here. */
    public Entity getRootVehicle() {
        return this;
    }

    /** The passenger steering this entity: none. */
    public Entity getControllingPassenger() {
        return null;
    }
}
