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
}
