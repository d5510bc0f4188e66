/*
 * Stand-in for Minecraft's Beardifier, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * The terrain-adapting density that structures add around their pieces. Vanilla's structures are
 * not rebuilt, so it adds nothing.
 */
public class Beardifier {
    public Beardifier(ObjectListIterator<Rigid> pieces, ObjectListIterator<JigsawJunction> junctions) {
    }

    /** The density of the structures in and around the chunk at {@code pos}. */
    public static Beardifier forStructuresInChunk(StructureManager structures, ChunkPos pos) {
        return new Beardifier(null, null);
    }

    /** The added density at a block: none. */
    public double compute(DensityFunction.FunctionContext context) {
        return 0.0;
    }

    /** A structure piece that adapts the terrain around it. */
    public static final class Rigid {
    }
}
