/*
 * Stand-in for Minecraft's LevelChunkSection, which can't be had here (plain; see README). Stores the 16³
 * block states of a section and its biome container.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
    }

    /** The state at section-local coordinates (0 to 15 each). */
    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    /** Stores the state at section-local coordinates and returns the one it replaces; no locks are taken here. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        return states.getAndSet(x, y, z, state);
    }

    /** Whether every block of the section is air. */
    public boolean hasOnlyAir() {
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!states.get(x, y, z).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }
}
