/*
 * Runs vanilla structure placement for an Earth chunk and then moves the result to the real
 * terrain height. relocate reads the underground shift once at the chunk's middle block. It
 * rebuilds the generation context with the Earth structure frame in the height-accessor position
 * and calls vanilla inside EarthChunkGenerator.inFrame. It then checks the current thread's
 * fallback mark and returns a stub whose start and pieces are shifted. The mark is per thread, so
 * the vanilla call and the check must happen on the same thread.
 */
package dev.galvimex.cubicearth.worldgen;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.IglooStructure;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure;

/**
 * Vanilla structures dropped into an Earth world.
 *
 * <p>Vanilla places the structure inside the Earth structure frame, shifted
 * by the chunk's underground shift, and the resulting pieces are then moved
 * vertically to match the real terrain.
 */
public final class EarthStructures {
    /** Monument base height used when limiting how far a monument is moved. */
    private static final int MONUMENT_BASE = 39;

    private EarthStructures() {
    }

    public static Optional<Structure.GenerationStub> relocate(Structure structure,
            Structure.GenerationContext context, EarthChunkGenerator earth,
            Function<Structure.GenerationContext, Optional<Structure.GenerationStub>> vanilla) {
        ChunkPos chunk = context.chunkPos();
        // One shift for the whole structure, sampled at the chunk's middle block.
        int dy = earth.undergroundShift(
                chunk.getMiddleBlockX(), chunk.getMiddleBlockZ());
        // Every field is copied from the incoming context except the height accessor, which
        // becomes Earth's structure frame.
        Structure.GenerationContext framed = new Structure.GenerationContext(
                context.registryAccess(), context.chunkGenerator(),
                context.biomeSource(), context.randomState(),
                context.structureTemplateManager(), context.random(),
                context.seed(), chunk, earth.structureFrame(),
                context.validBiome());
        // A mark left by an earlier query on this thread is cleared, so only this query's counts.
        EarthWorld.consumeFallbackMark();
        Optional<Structure.GenerationStub> found =
                EarthChunkGenerator.inFrame(dy, () -> vanilla.apply(framed));
        // This also clears the mark, so a later structure on this thread does not inherit it. The
        // check runs before the empty test, so the mark is consumed either way.
        if (EarthWorld.consumeFallbackMark()) {
            // The coarse fallback terrain was used while this answer was
            // computed, so nothing is placed.
            return Optional.empty();
        }
        if (found.isEmpty()) {
            return found;
        }
        Structure.GenerationStub stub = found.get();
        // The start moves with the shift. Ocean monument pieces are only
        // ever lowered; all other pieces move by the full shift.
        BlockPos placed = stub.position().above(dy);
        // Monuments use the clamped value: with dy = -30, min(0, -30 + 64 - 39) gives -5, and with
        // dy = 20, min(0, 45) gives 0. So a monument is never raised, though its start position
        // still moves by the full dy.
        int lift = structure instanceof OceanMonumentStructure
                ? Math.min(0, dy + EarthChunkGenerator.VANILLA_SURFACE - MONUMENT_BASE)
                : dy;
        // The generator is an Either. The left side is a piece-generating consumer, wrapped so
        // that the pieces are produced inside the frame and then moved. The right side is a ready
        // builder, moved at once and returned.
        return Optional.of(new Structure.GenerationStub(placed,
                stub.generator().mapBoth(
                        pieces -> builder -> {
                            // Generate the pieces inside the frame, then move them.
                            EarthChunkGenerator.inFrame(dy, () -> {
                                pieces.accept(builder);
                                // inFrame takes a value-returning supplier, so null is returned
                                // only to satisfy it.
                                return null;
                            });
                            move(structure, builder, lift);
                        },
                        builder -> {
                            move(structure, builder, lift);
                            return builder;
                        })));
    }

    /**
     * Applies the vertical move to every piece gathered in the builder, either piece by piece or
     * through the builder.
     */
    private static void move(Structure structure, StructurePiecesBuilder builder, int dy) {
        // Igloo pieces are moved one by one, so each template moves with its bounding box.
        if (structure instanceof IglooStructure) {
            for (StructurePiece piece : builder.build().pieces()) {
                piece.move(0, dy, 0);
            }
        } else {
            builder.offsetPiecesVertically(dy);
        }
    }
}
