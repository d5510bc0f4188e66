/*
 * Stand-in for Minecraft's StructureStart, which can't be had here (plain: holds its pieces; see
 * README).
 */
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

/** A structure placed in the world, with its pieces. */
public class StructureStart {
    private final List<StructurePiece> pieces;

    public StructureStart(List<StructurePiece> pieces) {
        this.pieces = pieces;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** Whether the structure was placed: it has pieces. */
    public boolean isValid() {
        return !pieces.isEmpty();
    }

    /** The box around all pieces; a start without pieces throws IllegalStateException. */
    public BoundingBox getBoundingBox() {
        return BoundingBox.encapsulatingBoxes(pieces.stream().map(StructurePiece::getBoundingBox).toList())
                .orElseThrow(() -> new IllegalStateException("A structure start without pieces has no box"));
    }
}
