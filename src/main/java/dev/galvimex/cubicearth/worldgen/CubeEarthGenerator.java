/*
 * A cube-world generator that lays the Earth over the cube's faces. The stored settings, coverage
 * and rotation build a CubeProjection; earthOnCube derives the Earth settings that projection
 * implies; and createTerrain builds CubeEarthTerrain from both with a height range fitted to the
 * relief. The constructor makes the biome source and binds it back to this generator, so biome
 * queries go through terrainForLookups. That returns the seeded terrain once the superclass knows
 * it, and before that a seed-0 terrain built once. The with* methods return new generators instead
 * of changing this one.
 */
package dev.galvimex.cubicearth.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.cube.CubeWorldSettings;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeTerrain;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeWorldGenerator;
import dev.galvimex.cubicearth.CubicEarth;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.EarthBiome;
import dev.galvimex.cubicearth.core.geo.CubeProjection;
import dev.galvimex.cubicearth.core.geo.GeoMath;
import dev.galvimex.cubicearth.core.geo.ProjectionType;
import dev.galvimex.cubicearth.core.terrain.ReliefWarp;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.jetbrains.annotations.Nullable;

/**
 * The Earth on a cube world: the cube's terrain is {@link CubeEarthTerrain},
 * placed by a {@link CubeProjection} around the settings' origin.
 */
public final class CubeEarthGenerator extends CubeWorldGenerator {

	public static final ResourceLocation ID = CubicEarth.id("cube_earth");

	/**
	 * Missing coverage reads as 180 and missing rotation as 0. Clamping happens in the
	 * constructor, so an out-of-range value is written back clamped.
	 */
	public static final MapCodec<CubeEarthGenerator> CODEC = RecordCodecBuilder
			.mapCodec(instance -> instance.group(CubeWorldSettings.CODEC.fieldOf("settings")
					.forGetter(CubeWorldGenerator::settings),
					EarthSettingsCodec.CODEC.fieldOf("earth")
							.forGetter(generator -> generator.earth),
					Codec.DOUBLE.optionalFieldOf("coverage", 180.0)
							.forGetter(generator -> generator.coverage),
					Codec.DOUBLE.optionalFieldOf("rotation", 0.0)
							.forGetter(generator -> generator.rotation),
					RegistryOps.retrieveGetter(Registries.BIOME))
					.apply(instance, CubeEarthGenerator::new));

	/** The deepest the sea goes on the cube, in blocks. */
	public static final int MAX_SEA_DEPTH = 64;
	public static final int DEFAULT_EDGE_PERCENT = 4;

	private final EarthSettings earth;
	/** How much of the globe the cube shows, in degrees, kept between 10 and 180. */
	private final double coverage;
	/** The projection's rotation about its origin. */
	private final double rotation;
	private final CubeEarthBiomeSource earthBiomes;

	/** Terrain built with seed 0 for lookups made before the seeded terrain is known. */
	@Nullable
	private volatile CubeEarthTerrain seedless;

	public CubeEarthGenerator(CubeWorldSettings settings, EarthSettings earth, double coverage, double rotation,
			HolderGetter<Biome> biomes) {
		// Each generator gets its own new biome source, so source and generator always come as a
		// pair.
		this(settings, earth, coverage, rotation, biomes, new CubeEarthBiomeSource(earth, biomes));
	}

	private CubeEarthGenerator(CubeWorldSettings settings, EarthSettings earth, double coverage, double rotation,
			HolderGetter<Biome> biomes, CubeEarthBiomeSource biomeSource) {
		super(settings, biomes, biomeSource, biomeSource.holder(EarthBiome.PLAINS));
		// The sanitized form is what gets stored and later encoded.
		this.earth = earth.sanitized();
		// For example, 200 becomes 180 and 5 becomes 10.
		this.coverage = GeoMath.clamp(coverage, 10.0, 180.0);
		this.rotation = rotation;
		this.earthBiomes = biomeSource;
		// From here on the biome source answers through this generator.
		biomeSource.bind(this);
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		return CODEC;
	}

	public EarthSettings earth() {
		return this.earth;
	}

	public double coverage() {
		return this.coverage;
	}

	public double rotation() {
		return this.rotation;
	}

	@Override
	public CubeWorldGenerator withSettings(CubeWorldSettings newSettings) {
		// A new biome source is built from the registry; the current one is not reused.
		return new CubeEarthGenerator(newSettings, this.earth, this.coverage, this.rotation, this.biomeRegistry());
	}

	public CubeEarthGenerator withEarth(EarthSettings newEarth, double newCoverage, double newRotation) {
		return new CubeEarthGenerator(this.settings(), newEarth, newCoverage, newRotation, this.biomeRegistry());
	}

	/** The projection from the cube's faces to the globe. */
	public CubeProjection projection() {
		// A new projection is built on every call, including each call to metresPerBlock.
		return new CubeProjection(this.settings().solidHalf(), this.earth.originLatitude(),
				this.earth.originLongitude(), this.rotation, this.coverage);
	}

	/** The scale at the middle of a face. */
	public double metresPerBlock() {
		return this.projection().metresPerBlockAtCentre();
	}

	/**
	 * The Earth settings as they apply on the cube: the projection's scale, sea
	 * level 0, azimuthal equidistant, no wrap-around and no spawn point.
	 */
	public EarthSettings earthOnCube() {
		// sanitized runs again after the overrides, and a NaN spawn stands for no spawn point.
		return this.earth.withScale(this.metresPerBlock()).withSeaLevel(0)
				.withProjection(ProjectionType.AZIMUTHAL_EQUIDISTANT).withWrapAround(false)
				.withSpawn(Double.NaN, Double.NaN).sanitized();
	}

	/**
	 * The scale the given settings and coverage produce, without building a
	 * generator and its biome registry to learn it.
	 */
	public static double metresPerBlock(CubeWorldSettings settings, double coverage) {
		// Origin and rotation are passed as zero, so only solidHalf and coverage feed this result.
		return new CubeProjection(settings.solidHalf(), 0.0, 0.0, 0.0, coverage).metresPerBlockAtCentre();
	}

	/**
	 * Builds the Earth terrain for the cube, with the height range fitted to the
	 * relief and the sea depth held to {@link #MAX_SEA_DEPTH}.
	 */
	protected CubeTerrain createTerrain(CubeWorldSettings settings, long seed) {
		EarthSettings earth = this.earthOnCube();
		double blocksPerMetre = earth.verticalBlocksPerMetre();
		// A 9500 m peak, lifted for the mountain setting, is converted with the vertical factor
		// and ceiled, then 16 blocks are added. At 0.01 per metre that gives 95 + 16 = 111.
		int maxHeight = (int) Math.ceil(ReliefWarp.lifted(9500.0, earth.mountains()) * blocksPerMetre) + 16;
		// The ocean depth is capped at 64, a non-positive setting counts as 64, and 8 more are
		// added below. A depth of 200 gives -72, 0 gives -72, and 30 gives -38.
		int minHeight = -(earth.maxOceanDepth() > 0 ? Math.min(earth.maxOceanDepth(), MAX_SEA_DEPTH) : MAX_SEA_DEPTH) - 8;
		// Leave room below the top of the sky.
		maxHeight = Math.min(maxHeight, Math.max(32, settings.skyDepth() - 64));
		// The same capped depth goes into the terrain's own settings, so the terrain and the
		// height range agree.
		return new CubeEarthTerrain(settings, seed,
				earth.withMaxOceanDepth(Math.min(MAX_SEA_DEPTH, earth.maxOceanDepth() > 0 ? earth.maxOceanDepth() : MAX_SEA_DEPTH)),
				this.projection(), this.earthBiomes::holder, maxHeight, minHeight);
	}

	/**
	 * The terrain to answer biome and debug lookups: the seeded terrain once it
	 * is known, otherwise one built with seed 0.
	 */
	@Nullable
	CubeTerrain terrainForLookups() {
		// The superclass supplies the seeded terrain once it has one.
		CubeTerrain known = this.terrainIfKnown();
		if (known != null) {
			return known;
		}
		// Double-checked locking on the volatile field builds the seed-0 terrain at most once. It
		// is not cleared once the seeded terrain arrives, but it stops being returned.
		CubeEarthTerrain current = this.seedless;
		if (current == null) {
			synchronized (this) {
				current = this.seedless;
				if (current == null) {
					current = (CubeEarthTerrain) this.createTerrain(this.settings(), 0L);
					this.seedless = current;
				}
			}
		}
		return current;
	}

	@Override
	public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
		super.addDebugScreenInfo(info, random, pos);
		CubeFrame frame = CubeFrame.ofBlock(pos.getX(), pos.getY(), pos.getZ());
		// Local face coordinates are taken at the block's centre.
		double u = frame.toLocalX(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
		double v = frame.toLocalZ(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
		double[] geo = new double[2];
		// place writes latitude and longitude into geo and returns false for a spot outside the
		// part of the Earth the cube shows.
		if (this.terrainForLookups() instanceof CubeEarthTerrain terrain && terrain.place(frame, u, v, geo)) {
			info.add(String.format(Locale.ROOT, "Cubic Earth %s, 1:%s at the face's middle, coverage %.0f\u00b0",
					GeoMath.format(geo[0], geo[1]), EarthChunkGenerator.scaleText(this.metresPerBlock()),
					this.coverage));
		} else {
			info.add("Cubic Earth: beyond the mapped part of the Earth");
		}
	}
}
