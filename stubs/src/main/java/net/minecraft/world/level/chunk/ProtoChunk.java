/*
 * Stand-in for Minecraft's ProtoChunk, which can't be had here (plain; see README). A chunk being generated,
 * keeping one carving mask per carving step.
 */
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.GenerationStep;

public class ProtoChunk extends ChunkAccess {
    private final Map<GenerationStep.Carving, CarvingMask> carvingMasks = new HashMap<>();

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor range) {
        super(pos, range);
    }

    public CarvingMask getOrCreateCarvingMask(GenerationStep.Carving step) {
        return carvingMasks.computeIfAbsent(step, s -> new CarvingMask());
    }
}
