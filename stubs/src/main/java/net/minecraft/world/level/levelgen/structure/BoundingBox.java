/*
 * Stand-in for Minecraft's BoundingBox, which can't be had here (plain: holds its corners; see
 * README).
 */
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/** A box of blocks, both corners inclusive; it can be moved. */
public class BoundingBox {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** The smallest box around all {@code boxes}, or empty when there are none. */
    public static Optional<BoundingBox> encapsulatingBoxes(Iterable<BoundingBox> boxes) {
        BoundingBox around = null;
        for (BoundingBox box : boxes) {
            around = around == null ? new BoundingBox(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)
                    : new BoundingBox(Math.min(around.minX, box.minX), Math.min(around.minY, box.minY),
                            Math.min(around.minZ, box.minZ), Math.max(around.maxX, box.maxX),
                            Math.max(around.maxY, box.maxY), Math.max(around.maxZ, box.maxZ));
        }
        return Optional.ofNullable(around);
    }

    /** The block in the middle of the box (toward the maximum corner when the size is even). */
    public BlockPos getCenter() {
        return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2,
                minZ + (maxZ - minZ + 1) / 2);
    }

    /** Moves the box by {@code dx, dy, dz} blocks. */
    public void move(int dx, int dy, int dz) {
        minX += dx;
        minY += dy;
        minZ += dz;
        maxX += dx;
        maxY += dy;
        maxZ += dz;
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxY() {
        return maxY;
    }

    public int maxZ() {
        return maxZ;
    }
}
