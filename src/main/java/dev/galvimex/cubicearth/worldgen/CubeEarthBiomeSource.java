/*
 * Maps every EarthBiome to a registry holder at construction, indexed by ordinal. Noise-biome
 * queries are answered from the bound CubeEarthGenerator's lookup terrain, read at the centre of
 * the quart asked for. Until bind is called, and wherever that terrain gives no biome, plains is
 * returned.
 */
package dev.galvimex.cubicearth.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.galvimex.bettercubicchunks.cube.CubeFrame;
import dev.galvimex.bettercubicchunks.worldgen.cube.CubeTerrain;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.EarthBiome;

import java.util.Arrays;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.jetbrains.annotations.Nullable;

/**
 * The cube Earth's {@link BiomeSource}: biomes come from the bound generator's
 * terrain, with plains wherever it has no answer.
 */
public final class CubeEarthBiomeSource extends BiomeSource {

	/**
	 * Only the settings and the biome registry are encoded. A decoded source has no generator
	 * until one binds it, and answers plains until then.
	 */
	public static final MapCodec<CubeEarthBiomeSource> CODEC = RecordCodecBuilder
			.mapCodec(instance -> instance.group(EarthSettingsCodec.CODEC.fieldOf("settings")
					.forGetter(source -> source.settings),
					RegistryOps.retrieveGetter(Registries.BIOME))
					.apply(instance, CubeEarthBiomeSource::new));

	private final EarthSettings settings;
	private final Holder<Biome>[] surface;
	/** The generator this source answers for, set by {@link #bind}. */
	@Nullable
	private volatile CubeEarthGenerator generator;
	/**
	 * One Cell per thread, so concurrent lookups never share the Cell that terrain.cell writes
	 * into.
	 */
	private final ThreadLocal<CubeTerrain.Cell> cells = ThreadLocal.withInitial(CubeTerrain.Cell::new);

	public CubeEarthBiomeSource(EarthSettings settings, HolderGetter<Biome> biomes) {
		this.settings = settings;
		EarthBiome[] values = EarthBiome.values();
		this.surface = new Holder[values.length];
		for (EarthBiome biome : values) {
			// getOrThrow makes construction fail if any EarthBiome id is missing from the
			// registry.
			this.surface[biome.ordinal()] = biomes.getOrThrow(
					ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(biome.id())));
		}
	}

	void bind(CubeEarthGenerator generator) {
		this.generator = generator;
	}

	public EarthSettings settings() {
		return this.settings;
	}

	public Holder<Biome> holder(EarthBiome biome) {
		return this.surface[biome.ordinal()];
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		// distinct drops repeats when several EarthBiome values resolve to the same holder.
		return Arrays.stream(this.surface).distinct();
	}

	@Override
	public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
		// The volatile field is read once, so the null check and the use below see the same
		// generator.
		CubeEarthGenerator current = this.generator;
		CubeTerrain terrain = current == null ? null : current.terrainForLookups();
		if (terrain == null) {
			return this.surface[EarthBiome.PLAINS.ordinal()];
		}
		// The centre of the biome quart, in block coordinates.
		int bx = (x << 2) + 2;
		int by = (y << 2) + 2;
		int bz = (z << 2) + 2;
		// Quart x 3, for example, becomes block x 14, the middle of blocks 12 to 15, before the
		// face and its local u, v are found.
		CubeFrame frame = CubeFrame.ofBlock(bx, by, bz);
		int u = frame.localBlockX(bx, by, bz);
		int v = frame.localBlockZ(bx, by, bz);
		CubeTerrain.Cell cell = this.cells.get();
		if (terrain.cell(frame, u, v, 1, cell) && cell.biome != null) {
			return cell.biome;
		}
		return this.surface[EarthBiome.PLAINS.ordinal()];
	}
}
