/*
 * Stand-in for Minecraft's StructureManager, which can't be had here (plain; see README). Structures are
 * inert: there are never any starts.
 */
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    /** The starts near the chunk whose structure passes the test: none. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> predicate) {
        return List.of();
    }
}
