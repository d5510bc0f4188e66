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
}
