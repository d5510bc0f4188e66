/*
 * Stand-in for Minecraft's Entity, which can't be had here (plain; see README). Keeps its level, id, position
 * and rotation, and moves on teleportTo; it never rides or carries anything, and no motion is simulated.
 */
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class Entity {
    /** The x, z and yaw of the previous tick and frame, which drawing blends from. */
    public double xo;
    public double zo;
    public double xOld;
    public double zOld;
    public float yRotO;

    private final UUID uuid = UUID.randomUUID();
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

    public int getBlockX() {
        return (int) Math.floor(x);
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

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The block the entity stands in. */
    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    /** The chunk the entity stands in. */
    public ChunkPos chunkPosition() {
        return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public UUID getUUID() {
        return uuid;
    }

    /** Whether the entity stands on the ground: never, as no motion is simulated here. */
    public boolean onGround() {
        return false;
    }

    /** Sets the entity's motion per tick; no motion is simulated here, so nothing is kept. */
    public void setDeltaMovement(double x, double y, double z) {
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
