/*
 * Carves vanilla caves and canyons into one anchor chunk of a cubic Earth world by walking every
 * start chunk in a 17×17 square around it. For each start chunk the terrain height at its centre
 * sets a vertical shift; the biome's carver configurations are rebuilt with shifted start and lava
 * heights, and a shared carving context is told the shifted band through a mutable two-element
 * array. Every carver is reseeded per start chunk before it runs, and a dry aquifer decides what
 * replaces carved blocks.
 */
package dev.galvimex.cubicearth.worldgen;

import dev.galvimex.cubicearth.mixin.CaveCarverConfigurationAccessor;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.heightproviders.HeightProviderType;

/**
 * Runs vanilla's cave/canyon carvers against a cubic Earth chunk.
 * <p>
 * Each start chunk within eight chunks of the anchor shifts the carver frame onto its own terrain
 * height and confines the worm to a band reaching 96 blocks beyond the shifted vanilla start range.
 * Start chunks whose band misses the anchor's height window are skipped. Everything carved is
 * recorded in the anchor chunk's carving mask.
 */
final class EarthCarving {

  private EarthCarving() {
  }

  static final Aquifer.FluidStatus DRY =
      new Aquifer.FluidStatus(-1073741824, Blocks.AIR.defaultBlockState());

  /** How far a worm may reach vertically from the terrain it starts under. */
  private static final int VERTICAL_REACH = 96;

  /** Top of the vanilla start range before it is shifted onto the terrain. */
  private static final int VANILLA_HIGHEST_START = 180;

  static void carve(EarthChunkGenerator generator, NoiseBasedChunkGenerator frame,
      WorldGenRegion level, long seed, RandomState state, BiomeManager biomes, ChunkAccess chunk,
      GenerationStep.Carving step, EarthChunk data, NoiseChunk noiseChunk,
      SurfaceRules.RuleSource surfaceRule) {
    if (!(chunk instanceof ProtoChunk proto)) {
      return;
    }
    LevelHeightAccessor window = chunk.getHeightAccessorForGeneration();
    int windowMin = window.getMinBuildHeight();
    // Inclusive top of the anchor's window, so the overlap test below compares inclusive bounds on
    // both sides.
    int windowMax = window.getMaxBuildHeight() - 1;
    ChunkPos pos = chunk.getPos();
    EarthWorld world = generator.world();

    // The context reports the current start chunk's band as its generation range, so the worm
    // range follows each start chunk's terrain.
    int[] band = new int[2];
    // The anonymous context reads band on every call, so it reports the right range only while the
    // loop body for the current start chunk is running.
    CarvingContext context =
        new CarvingContext(frame, level.registryAccess(), level, noiseChunk, state, surfaceRule) {
          @Override
          public int getMinGenY() {
            return band[0];
          }

          @Override
          public int getGenDepth() {
            return band[1];
          }
        };
    WorldGenerationContext vanillaFrame = new WorldGenerationContext(frame, level);
    CarvingMask mask = proto.getOrCreateCarvingMask(step);
    Aquifer aquifer = new DryAquifer(data);
    // The initial seed has no effect on output, because setLargeFeatureSeed reseeds this generator
    // before every carver decides and carves.
    WorldgenRandom random =
        new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));

    EarthScope.run(world, () -> {
      for (int dx = -8; dx <= 8; dx++) {
        for (int dz = -8; dz <= 8; dz++) {
          ChunkPos start = new ChunkPos(pos.x + dx, pos.z + dz);
          EarthChunk startData = world.chunk(start.x, start.z);
          // Column (8, 8) is the centre of the start chunk, so one height stands for the whole
          // start chunk.
          int ground = startData.terrainY(8, 8);
          // Sea-level ground means no shift; ground at 200 gives a shift of 136.
          int shift = ground - EarthChunkGenerator.VANILLA_SURFACE;

          // With a frame minimum of -64 and shift 136, the band is -24 to 180 + 136 + 96 = 412.
          int bandMin = frame.getMinY() + shift - VERTICAL_REACH;
          int bandMax = VANILLA_HIGHEST_START + shift + VERTICAL_REACH;
          // A start chunk is skipped only when its whole band lies above or below the anchor's
          // window.
          if (bandMin > windowMax || bandMax < windowMin) {
            continue;
          }
          band[0] = Math.max(level.getMinBuildHeight(), bandMin);
          // The depth is a block count, so the inclusive top is made exclusive by adding one. For
          // the band above in a -64..319 level, the start is -24 and the depth is 320 - (-24) =
          // 344.
          band[1] = Math.min(level.getMaxBuildHeight(), bandMax + 1) - band[0];

          Holder<Biome> biome = generator.carverBiome(start, ground, state);
          // Each carver of the step is seeded by its position in the step's list.
          int index = 0;
          for (Holder<ConfiguredWorldCarver<?>> holder :
              generator.getBiomeGenerationSettings(biome).getCarvers(step)) {
            ConfiguredWorldCarver<?> carver = shifted(holder.value(), shift, vanillaFrame);
            // Only the block X is wrapped and then turned back into a chunk X, so start chunks the
            // same distance apart around the wrap get the same seed; Z is used as is. Adding index
            // gives each carver in the list its own stream.
            random.setLargeFeatureSeed(seed + index, world.terrain().wrapX(start.x << 4) >> 4,
                start.z);
            if (carver.isStartChunk(random)) {
              // The anchor chunk is carved with the start chunk's position, and every removed
              // block goes into mask.
              carver.carve(context, chunk, biomes::getBiome, random, aquifer, start, mask);
            }
            index++;
          }
        }
      }
    });
  }

  /**
   * Rebuilds the carver's vertical configuration relative to its own ground. Only the start height
   * and the lava level move.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private static ConfiguredWorldCarver<?> shifted(
      ConfiguredWorldCarver<?> carver, int shift, WorldGenerationContext vanillaFrame) {
    // The probability, scales, radii and replaceable set are copied unchanged; only y and the lava
    // anchor differ.
    CarverConfiguration config = carver.config();
    HeightProvider y = new ShiftedHeight(config.y, shift, vanillaFrame);
    VerticalAnchor lava =
        VerticalAnchor.absolute(config.lavaLevel.resolveY(vanillaFrame) + shift);
    CarverConfiguration shifted;
    // Exact class comparison means subclasses of these configurations fall through to the
    // unshifted branch.
    if (config.getClass() == CaveCarverConfiguration.class) {
      CaveCarverConfiguration cave = (CaveCarverConfiguration) config;
      shifted = new CaveCarverConfiguration(cave.probability, y, cave.yScale, lava,
          cave.debugSettings, cave.replaceable, cave.horizontalRadiusMultiplier,
          cave.verticalRadiusMultiplier,
          ((CaveCarverConfigurationAccessor) cave).cubicearth$floorLevel());
    } else if (config.getClass() == CanyonCarverConfiguration.class) {
      CanyonCarverConfiguration canyon = (CanyonCarverConfiguration) config;
      shifted = new CanyonCarverConfiguration(canyon.probability, y, canyon.yScale, lava,
          canyon.debugSettings, canyon.replaceable, canyon.verticalRotation, canyon.shape);
    } else {
      // Other configurations are used unshifted.
      return carver;
    }
    // A raw constructor is needed because the carver's type argument is a wildcard that the new
    // configuration cannot be proven to match.
    return new ConfiguredWorldCarver(carver.worldCarver(), shifted);
  }

  /** Samples another provider in the vanilla frame and offsets the result by {@code shift} blocks. */
  private static final class ShiftedHeight extends HeightProvider {
    private final HeightProvider base;
    private final int shift;
    private final WorldGenerationContext vanillaFrame;

    ShiftedHeight(HeightProvider base, int shift, WorldGenerationContext vanillaFrame) {
      this.base = base;
      this.shift = shift;
      this.vanillaFrame = vanillaFrame;
    }

    @Override
    public int sample(RandomSource random, WorldGenerationContext context) {
      // The given context is ignored, so anchors such as "above bottom" resolve against the
      // vanilla frame and not the shifted band.
      return this.base.sample(random, this.vanillaFrame) + this.shift;
    }

    @Override
    public HeightProviderType<?> getType() {
      // Reports the wrapped provider's type instead of a type of its own.
      return this.base.getType();
    }
  }

  /**
   * Aquifer that never places fluid: carved space becomes air, except in columns with water, where
   * the terrain just under the surface is left uncarved.
   */
  private record DryAquifer(EarthChunk data) implements Aquifer {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /** Depth below the terrain surface left uncarved under water. */
    private static final int BED_THICKNESS = 8;

    @Override
    public BlockState computeSubstance(DensityFunction.FunctionContext context, double substance) {
      // Positive substance counts as solid, and null leaves the block uncarved.
      if (substance > 0.0D) {
        return null;
      }
      int x = context.blockX();
      int z = context.blockZ();
      // NO_WATER marks a column with no water. With terrain at 60, blocks above 52 stay
      // solid and form the bed.
      if (this.data.waterY(x, z) != EarthChunk.NO_WATER
          && context.blockY() > this.data.terrainY(x, z) - BED_THICKNESS) {
        return null;
      }
      return AIR;
    }

    @Override
    public boolean shouldScheduleFluidUpdate() {
      // Carving places only air, so there is no fluid to tick.
      return false;
    }
  }
}
