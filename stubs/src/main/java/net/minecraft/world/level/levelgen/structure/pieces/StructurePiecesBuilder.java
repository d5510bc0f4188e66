/*
 * Stand-in for Minecraft's StructurePiecesBuilder, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;

/** Gathers a structure's pieces. Vanilla's structures are not rebuilt, so it gathers none. */
public class StructurePiecesBuilder {
    public PiecesContainer build() {
        return new PiecesContainer(List.of());
    }

    /** Moves every piece up by {@code dy} blocks: there are none. */
    public void offsetPiecesVertically(int dy) {
    }
}
