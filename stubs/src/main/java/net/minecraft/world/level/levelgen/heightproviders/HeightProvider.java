/*
 * Stand-in for Minecraft's HeightProvider, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** Picks a height within a world generation context. */
public abstract class HeightProvider {
    public abstract int sample(RandomSource random, WorldGenerationContext context);

    public abstract HeightProviderType<?> getType();
}
