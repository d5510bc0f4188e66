/*
 * Stand-in for Minecraft's Level, which can't be had here (plain; see README). Holds its dimension type
 * and a chunk source; it keeps no blocks, biomes, registries or light of its own: reads answer air, the
 * plains biome and darkness, and writes are refused.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Level implements BlockGetter {
    private static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final Holder<Biome> PLAINS = new Holder.Reference<>(Biomes.PLAINS, new Biome(0.8F));

    private final Holder<DimensionType> dimensionType;
    private final ChunkSource chunkSource = new ChunkSource();
    private final RegistryAccess registries = new RegistryAccess();

    public Level(Holder<DimensionType> dimensionType) {
        this.dimensionType = dimensionType;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    /** The key of this level's dimension: every level here is the overworld. */
    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    /** The registries of the game this level is in: none here. */
    public RegistryAccess registryAccess() {
        return registries;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public LevelLightEngine getLightEngine() {
        return getChunkSource().getLightEngine();
    }

    /** The light level (0 to 15) of {@code layer} at {@code pos}. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    /** The block at {@code pos}: air, as no blocks are kept here. */
    public BlockState getBlockState(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    /** Puts {@code state} at {@code pos} with the update {@code flags}: refused, as no blocks are kept. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return false;
    }

    /** One above the top block of column (x, z) in heightmap {@code type}: 0, as no blocks are kept. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return 0;
    }

    /** The biome at {@code pos}: plains everywhere, as no biomes are kept. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return PLAINS;
    }

    /** Casts the ray of {@code context} against the level's blocks: it always misses, as none are kept. */
    public BlockHitResult clip(ClipContext context) {
        return new BlockHitResult(HitResult.Type.MISS);
    }

    /** The target of the mod's LevelMixin; weather is inert here, so it never rains. */
    public boolean isRainingAt(BlockPos pos) {
        return false;
    }
}
