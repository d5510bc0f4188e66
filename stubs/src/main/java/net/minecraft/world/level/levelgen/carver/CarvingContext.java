/*
 * Stand-in for Minecraft's CarvingContext, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** What a carver works in: the generator's height range (the rest is only passed along here). */
public class CarvingContext extends WorldGenerationContext {
    public CarvingContext(NoiseBasedChunkGenerator generator, RegistryAccess registryAccess,
            LevelHeightAccessor level, NoiseChunk noiseChunk, RandomState randomState,
            SurfaceRules.RuleSource surfaceRule) {
        super(generator, level);
    }
}
