package dev.galvimex.cubicearth.worldgen;

import dev.galvimex.cubicearth.core.climate.EarthBiome;
import dev.galvimex.cubicearth.core.terrain.EarthTerrain;
import dev.galvimex.cubicearth.core.terrain.TerrainPolish;

/**
 * A chunk's surface data, computed once from the {@link EarthTerrain} model
 * and immutable afterwards.
 *
 * <p>Full builds polish the terrain heights with {@link TerrainPolish}, using
 * a two-column border read from the model. {@code coarse} builds use the
 * model's coarse columns and biomes and skip the polish pass.
 */
public final class EarthChunk {

    /** water value meaning "this column is land". */
    public static final int NO_WATER = Integer.MIN_VALUE;

    public final int chunkX;
    public final int chunkZ;
    private final int[] terrain = new int[256];
    private final int[] water = new int[256];
    private final EarthBiome[] biomes = new EarthBiome[16];

    public final int minTerrain;
    /** Highest terrain column of the chunk. */
    public final int maxTerrain;
    /** Highest surface (terrain or water) of the chunk. */
    public final int maxSurface;
    /** true when every column of the chunk is water. */
    public final boolean allWater;
    /** Lowest water surface of the chunk ({@link Integer#MIN_VALUE} unless every column is water). */
    public final int minWater;

    public final double latitude, longitude, elevation;
    /** true for the coarse build, false for the full detail build. */
    public final boolean coarse;

    private EarthChunk(EarthTerrain terrainModel, int chunkX, int chunkZ, boolean coarse) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.coarse = coarse;
        EarthTerrain.Column column = new EarthTerrain.Column();
        int baseX = chunkX << 4, baseZ = chunkZ << 4;
        int minT = Integer.MAX_VALUE, maxT = Integer.MIN_VALUE, maxS = Integer.MIN_VALUE, minW = Integer.MAX_VALUE;
        boolean allWater = true;
        double lat = Double.NaN, lon = Double.NaN, ele = 0;
        for (int cz = 0; cz < 16; cz++) {
            for (int cx = 0; cx < 16; cx++) {
                if (coarse) {
                    terrainModel.coarseColumn(baseX + cx, baseZ + cz, column);
                } else {
                    terrainModel.column(baseX + cx, baseZ + cz, column);
                }
                int i = (cz << 4) | cx;
                terrain[i] = column.terrainY;
                water[i] = column.waterY;
                minT = Math.min(minT, column.terrainY);
                maxT = Math.max(maxT, column.terrainY);
                maxS = Math.max(maxS, Math.max(column.terrainY, column.waterY));
                if (column.waterY == NO_WATER) {
                    allWater = false;
                } else {
                    minW = Math.min(minW, column.waterY);
                }
                if ((cx & 3) == 2 && (cz & 3) == 2) {
                    biomes[((cz >> 2) << 2) | (cx >> 2)] = terrainModel.biome(baseX + cx, baseZ + cz, column, coarse);
                }
                if (cx == 8 && cz == 8) {
                    lat = column.latitude;
                    lon = column.longitude;
                    ele = column.elevation;
                }
            }
        }
        if (!coarse) {
            // Polish the terrain heights over a screen that extends the chunk
            // by a two-column border; border columns are read from the model.
            int reach = 2;
            int screenSide = 16 + 2 * reach;
            final int[] screenTerrain = new int[screenSide * screenSide];
            final boolean[] screenWet = new boolean[screenSide * screenSide];
            for (int oz = -reach; oz < 16 + reach; oz++) {
                for (int ox = -reach; ox < 16 + reach; ox++) {
                    int si = (oz + reach) * screenSide + (ox + reach);
                    if (ox < 0 || ox >= 16 || oz < 0 || oz >= 16) {
                        terrainModel.column(baseX + ox, baseZ + oz, column);
                        screenTerrain[si] = column.terrainY;
                        screenWet[si] = column.waterY != NO_WATER;
                    } else {
                        int i = (oz << 4) | ox;
                        screenTerrain[si] = terrain[i];
                        screenWet[si] = water[i] != NO_WATER;
                    }
                }
            }
            minT = Integer.MAX_VALUE;
            maxT = Integer.MIN_VALUE;
            maxS = Integer.MIN_VALUE;
            for (int cz = 0; cz < 16; cz++) {
                for (int cx = 0; cx < 16; cx++) {
                    int i = (cz << 4) | cx;
                    terrain[i] = TerrainPolish.at(screenTerrain, screenWet, screenSide,
                            cx + reach, cz + reach);
                    minT = Math.min(minT, terrain[i]);
                    maxT = Math.max(maxT, terrain[i]);
                    maxS = Math.max(maxS, Math.max(terrain[i], water[i]));
                }
            }
        }
        this.minTerrain = minT;
        this.maxTerrain = maxT;
        this.maxSurface = maxS;
        this.allWater = allWater;
        this.minWater = allWater ? minW : NO_WATER;
        this.latitude = lat;
        this.longitude = lon;
        this.elevation = ele;
    }

    public static EarthChunk compute(EarthTerrain terrain, int chunkX, int chunkZ) {
        return new EarthChunk(terrain, chunkX, chunkZ, false);
    }

    /** The coarse build: coarse columns and biomes, no polish pass. */
    public static EarthChunk computeCoarse(EarthTerrain terrain, int chunkX, int chunkZ) {
        return new EarthChunk(terrain, chunkX, chunkZ, true);
    }

    public int terrainY(int x, int z) {
        return terrain[((z & 15) << 4) | (x & 15)];
    }

    public int waterY(int x, int z) {
        return water[((z & 15) << 4) | (x & 15)];
    }

    public int surfaceY(int x, int z) {
        int i = ((z & 15) << 4) | (x & 15);
        return Math.max(terrain[i], water[i]);
    }

    /** Biome for a 4-block cell (local x/z in 0..3). */
    public EarthBiome biome(int cellX, int cellZ) {
        return biomes[((cellZ & 3) << 2) | (cellX & 3)];
    }
}
