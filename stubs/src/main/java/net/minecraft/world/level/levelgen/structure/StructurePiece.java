/*
 * Stand-in for Minecraft's StructurePiece, which can't be had here (plain: holds its box; see
 * README).
 */
package net.minecraft.world.level.levelgen.structure;

/** One piece of a structure, within its bounding box. */
public abstract class StructurePiece {
    protected final BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** Moves the piece by {@code dx, dy, dz} blocks: here, its box. */
    public void move(int dx, int dy, int dz) {
        boundingBox.move(dx, dy, dz);
    }
}
