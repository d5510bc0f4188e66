/*
 * Stand-in for Minecraft's PiecesContainer, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** The pieces of a structure. */
public record PiecesContainer(List<StructurePiece> pieces) {
}
