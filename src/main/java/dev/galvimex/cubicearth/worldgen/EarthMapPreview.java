/*
 * Answers level-of-detail surface queries for a whole-Earth map by sampling an EarthTerrain built
 * with fixed settings: equirectangular projection, origin at 0, 0, and SCALE. Each query switches
 * tile reads to the urgent lane and restores the caller's lane afterwards. It derives a column
 * width from the detail level and turns the terrain column into ground, water, biome, top block,
 * frost and canopy values. blockX and blockZ convert degrees to blocks using spacings probed once
 * in the constructor.
 */
package dev.galvimex.cubicearth.worldgen;

import dev.galvimex.bettercubicchunks.api.LodSurfaceSource;
import dev.galvimex.cubicearth.config.EarthConfig;
import dev.galvimex.cubicearth.core.EarthSettings;
import dev.galvimex.cubicearth.core.climate.ClimateGrid;
import dev.galvimex.cubicearth.core.climate.EarthBiome;
import dev.galvimex.cubicearth.core.data.TileStore;
import dev.galvimex.cubicearth.core.data.TileUnavailableException;
import dev.galvimex.cubicearth.core.geo.ProjectionType;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;

import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * A {@link LodSurfaceSource} over the whole Earth on an equirectangular frame centred at 0, 0,
 * built over the shared tile store.
 */
public final class EarthMapPreview implements LodSurfaceSource {

    /** The scale the preview's terrain is built at. */
    public static final double SCALE = 100;

    // Reused per thread across column queries.
    private static final ThreadLocal<EarthTerrain.Column> COLUMN =
            ThreadLocal.withInitial(EarthTerrain.Column::new);

    private final EarthTerrain terrain;
    private final Function<EarthBiome, Holder<Biome>> biomes;
    private final double blocksPerDegreeEast;
    private final double blocksPerDegreeNorth;

    /**
     * @param biomes resolves a classified biome to a registry holder
     */
    public EarthMapPreview(Function<EarthBiome, Holder<Biome>> biomes) {
        EarthSettings settings = EarthSettings.DEFAULT
                .withProjection(ProjectionType.EQUIRECTANGULAR)
                .withOrigin(0, 0)
                .withScale(SCALE);
        EarthConfig config = EarthConfig.get();
        this.terrain = new EarthTerrain(settings, EarthData.tiles(), ClimateGrid.bundled(),
                config.maxDetail(), 16, EarthWorld.MIN_Y, EarthWorld.MAX_Y);
        this.biomes = biomes;
        // Probe one degree east and one degree north to get the block spacing per degree.
        double[] c = new double[2];
        double[] east = new double[2];
        double[] north = new double[2];
        // The probe at 0, 1 supplies the east spacing from x, and the probe at 1, 0 supplies the
        // north spacing from z. An equirectangular frame spaces degrees evenly, so one difference
        // per axis serves every longitude and latitude.
        terrain.toBlock(0, 0, c);
        terrain.toBlock(0, 1, east);
        terrain.toBlock(1, 0, north);
        this.blocksPerDegreeEast = east[0] - c[0];
        this.blocksPerDegreeNorth = north[1] - c[1];
    }

    /** East longitude to block x at the preview's scale. */
    public double blockX(double longitude) {
        return longitude * blocksPerDegreeEast;
    }

    /** North latitude to block z at the preview's scale. */
    public double blockZ(double latitude) {
        return latitude * blocksPerDegreeNorth;
    }

    @Override
    public boolean lodColumn(int blockX, int blockZ, int detail, Column into) {
        EarthTerrain.Column column = COLUMN.get();
        // Tile reads here take the urgent lane.
        boolean previous = TileStore.urgent(true);
        EarthBiome biome;
        try {
            // Column width for the detail level, clamped to 2..2^20 blocks.
            int width = Math.max(2, 1 << Math.max(0, Math.min(20, detail)));
            boolean coarse = terrain.distantColumn(blockX, blockZ, width, column);
            biome = terrain.biome(blockX, blockZ, column, coarse, width);
        } catch (TileUnavailableException e) {
            // A missing tile returns before any field of into is written and reports the column as
            // unavailable.
            return false;
        } finally {
            TileStore.urgent(previous);
        }
        // Heights are stored one above the top block. Without water, water equals ground, which
        // makes submerged false below.
        into.ground = column.terrainY + 1;
        into.water = column.hasWater() ? column.waterY + 1 : into.ground;
        into.outside = !column.onMap;
        into.biome = biomes.apply(biome);
        boolean submerged = into.water > into.ground;
        // Underwater, the top block depends on the water depth; for example, water 64 over ground
        // 60 passes a depth of 4.
        into.top = submerged
                ? EarthChunkGenerator.waterBed(biome, into.water - into.ground, blockX, blockZ)
                : EarthChunkGenerator.distantTop(biome);
        // Frozen is judged at the visible surface: the water's top, or the ground.
        into.frozen = EarthChunkGenerator.frozen(into.biome, blockX,
                submerged ? into.water - 1 : into.ground, blockZ);
        // Submerged columns get no canopy, and a biome without a canopy kind leaves the canopy
        // fields unset.
        EarthCanopy.Kind canopy = submerged ? null : EarthCanopy.of(biome);
        if (canopy != null) {
            into.canopy = EarthCanopy.height(canopy, blockX, blockZ, Math.max(0, detail));
            into.canopyBlock = canopy.leaves();
        }
        return true;
    }

    @Override
    public void lodPrefetch(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, int detail) {
        // Warms the tiles on the urgent lane, at the same column width lodColumn uses.
        boolean previous = TileStore.urgent(true);
        try {
            // The caller's lane is restored in finally even if prefetching throws.
            terrain.prefetchDistant(minBlockX, minBlockZ, maxBlockX, maxBlockZ,
                    Math.max(2, 1 << Math.max(0, Math.min(20, detail))));
        } finally {
            TileStore.urgent(previous);
        }
    }

    @Override
    public int[] lodExtent() {
        // The extent comes straight from the terrain built in the constructor.
        return terrain.extent();
    }
}
