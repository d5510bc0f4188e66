package dev.galvimex.cubicearth.core.terrain;

import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.data.TileRepository;
import dev.galvimex.cubicearth.core.geo.GeoMath;

/**
 * Builds the processed {@link TerrainTile} for one elevation tile: land heights, and where there is
 * water, its surface, occurrence and distance from the shore. Every grid is worked out over a window
 * of global pixels reaching {@link #MARGIN} cells past the tile, so a cell gets the same values in
 * every tile whose apron holds it and neighbouring tiles meet without seams.
 *
 * <p>The sea is ground below 0 outside the inland basins. Inland water is where the water layer saw
 * water more often than the world's threshold; inside a basin it stands at the basin's level.
 */
final class TerrainTileBuilder {

    /** What a tile is built from: the zooms of the two layers, the water threshold and whether inland water counts. */
    record Parameters(int elevationZoom, int waterZoom, int waterThreshold, boolean inlandWater) {
    }

    /** Cells read past the tile on every side: the smoothing window of {@link EarthTerrain#smoothing}. */
    private static final int MARGIN = 32;

    private static final int WINDOW = 256 + 2 * MARGIN;

    /** Window index of the first cell of the tile's grid, apron included. */
    private static final int CROP = MARGIN - TerrainTile.APRON;

    /** Sea all round the tile for this many pixels makes it open sea. */
    private static final int SEA_MARGIN = 16;

    /** Zoom whose elevation tiles show the surface of the ice sheets. */
    private static final int ICE_SURFACE_ZOOM = 4;

    private TerrainTileBuilder() {
    }

    /** A distant tile, never smoothed. */
    static TerrainTile build(TileRepository tiles, Parameters p, int tileX, int tileY) {
        return build(tiles, p, tileX, tileY, null);
    }

    /** A tile, smoothed with {@code smoothing} when it is given. */
    static TerrainTile build(TileRepository tiles, Parameters p, int tileX, int tileY, TerrainSmoothing smoothing) {
        int zoom = p.elevationZoom();
        long across = 256L << zoom;
        long x0 = tileX * 256L - MARGIN;
        long y0 = tileY * 256L - MARGIN;
        // Cell centres; rows clamp at the poles as the samplers do.
        double[] lat = new double[WINDOW];
        double[] lon = new double[WINDOW];
        double west = 180, east = -180;
        for (int i = 0; i < WINDOW; i++) {
            long row = Math.max(0, Math.min(across - 1, y0 + i));
            lat[i] = GeoMath.mercatorTileToLatitude((row + 0.5) / 256.0, zoom);
            lon[i] = GeoMath.wrapLongitude(GeoMath.mercatorTileToLongitude((x0 + i + 0.5) / 256.0, zoom));
            west = Math.min(west, lon[i]);
            east = Math.max(east, lon[i]);
        }
        boolean basins = InlandBasins.anyIn(lat[WINDOW - 1], lat[0], west, east);

        ElevationSampler elevation = new ElevationSampler(tiles, zoom);
        ElevationSampler ice = null;
        OverlaySampler water = new OverlaySampler(tiles, TileLayer.WATER, p.waterZoom());
        int shift = zoom - p.waterZoom();
        // The threshold sits half a percent lower, so a cell that was water exactly that often counts.
        double threshold = p.waterThreshold() - 0.5;

        float[] land = new float[WINDOW * WINDOW];
        float[] level = new float[WINDOW * WINDOW];
        byte[] occurrence = new byte[WINDOW * WINDOW];
        boolean[] wet = new boolean[WINDOW * WINDOW];
        boolean allSea = !basins;
        for (int y = 0; y < WINDOW; y++) {
            for (int x = 0; x < WINDOW; x++) {
                int i = y * WINDOW + x;
                float h = elevation.pixel(x0 + x, y0 + y);
                if (underIceSheet(zoom, lat[y], lon[x])) {
                    if (ice == null) ice = new ElevationSampler(tiles, ICE_SURFACE_ZOOM);
                    h = (float) withIceSurface(h, ice.bicubic(lat[y], lon[x]));
                }
                InlandBasins.Basin basin = basins ? InlandBasins.find(lat[y], lon[x]) : null;
                boolean sea = h < 0 && basin == null;
                double percent;
                if (sea) {
                    percent = 100;
                } else if (!p.inlandWater()) {
                    percent = 0;
                } else if (shift <= 0) {
                    percent = Math.max(0, water.pixel(x0 + x, y0 + y));
                } else {
                    // The coarser water layer is read at this pixel's centre.
                    double scale = 1.0 / (1 << shift);
                    percent = water.bilinearPixel((x0 + x + 0.5) * scale - 0.5, (y0 + y + 0.5) * scale - 0.5);
                }
                // The threshold lands on the waterline: below it scales 0..WATERLINE, above it WATERLINE..100.
                double placed = percent <= threshold
                        ? percent / threshold * TerrainTile.WATERLINE
                        : TerrainTile.WATERLINE + (percent - threshold) / (100 - threshold) * (100 - TerrainTile.WATERLINE);
                occurrence[i] = (byte) Math.round(placed * 2);
                wet[i] = sea || placed > TerrainTile.WATERLINE;
                level[i] = Float.NaN;
                if (sea) {
                    level[i] = 0f;
                } else if (wet[i]) {
                    level[i] = basin != null ? basin.level() : h;
                    if (basin != null) h = Math.min(h, basin.level() - InlandBasins.BED_MARGIN);
                }
                land[i] = h;
                if (!sea && Math.abs(x - WINDOW / 2 + 0.5) < 128 + SEA_MARGIN
                        && Math.abs(y - WINDOW / 2 + 0.5) < 128 + SEA_MARGIN) {
                    allSea = false;
                }
            }
        }
        if (allSea) return TerrainTile.openSea();

        if (smoothing != null && smoothsAny(smoothing)) smoothing.apply(land, wet);

        float[] distances = shoreDistances(wet);
        int size = TerrainTile.SIZE;
        float[] cropLand = new float[size * size];
        float[] cropLevel = new float[size * size];
        byte[] cropOccurrence = new byte[size * size];
        byte[] cropDistance = new byte[size * size];
        boolean anyLevel = false;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int i = (y + CROP) * WINDOW + x + CROP;
                int o = y * size + x;
                cropLand[o] = land[i];
                cropOccurrence[o] = occurrence[i];
                cropDistance[o] = (byte) Math.round(Math.min(TerrainTile.MAX_DISTANCE, distances[i]) * 15);
                float surface = level[i];
                if (Float.isNaN(surface)) {
                    // A dry cell beside water takes the lowest level around it, so the water's
                    // edge interpolates between four known levels.
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            float beside = level[i + dy * WINDOW + dx];
                            if (wet[i + dy * WINDOW + dx] && !(beside >= surface)) surface = beside;
                        }
                    }
                }
                cropLevel[o] = surface;
                anyLevel |= !Float.isNaN(surface);
            }
        }
        return anyLevel ? TerrainTile.wet(cropLand, cropLevel, cropOccurrence, cropDistance)
                : TerrainTile.dry(cropLand);
    }

    private static boolean smoothsAny(TerrainSmoothing smoothing) {
        for (int row = CROP; row < CROP + TerrainTile.SIZE; row++) {
            if (smoothing.smooths(row)) return true;
        }
        return false;
    }

    /**
     * Pixels from every wet cell to the nearest dry one, by a two-pass chamfer over the window; dry
     * cells read 0. The window reaches further than {@link TerrainTile#MAX_DISTANCE} past the tile,
     * so the capped distances of the tile's cells are the same in every window that holds them.
     */
    private static float[] shoreDistances(boolean[] wet) {
        final float straight = 1f, diagonal = (float) Math.sqrt(2);
        float[] d = new float[WINDOW * WINDOW];
        for (int i = 0; i < d.length; i++) d[i] = wet[i] ? Float.MAX_VALUE : 0f;
        for (int y = 0; y < WINDOW; y++) {
            for (int x = 0; x < WINDOW; x++) {
                int i = y * WINDOW + x;
                if (d[i] == 0) continue;
                if (x > 0) d[i] = Math.min(d[i], d[i - 1] + straight);
                if (y > 0) {
                    d[i] = Math.min(d[i], d[i - WINDOW] + straight);
                    if (x > 0) d[i] = Math.min(d[i], d[i - WINDOW - 1] + diagonal);
                    if (x < WINDOW - 1) d[i] = Math.min(d[i], d[i - WINDOW + 1] + diagonal);
                }
            }
        }
        for (int y = WINDOW - 1; y >= 0; y--) {
            for (int x = WINDOW - 1; x >= 0; x--) {
                int i = y * WINDOW + x;
                if (d[i] == 0) continue;
                if (x < WINDOW - 1) d[i] = Math.min(d[i], d[i + 1] + straight);
                if (y < WINDOW - 1) {
                    d[i] = Math.min(d[i], d[i + WINDOW] + straight);
                    if (x < WINDOW - 1) d[i] = Math.min(d[i], d[i + WINDOW + 1] + diagonal);
                    if (x > 0) d[i] = Math.min(d[i], d[i + WINDOW - 1] + diagonal);
                }
            }
        }
        return d;
    }

    /**
     * Whether a point lies on the Antarctic or Greenland ice sheet at a zoom whose elevation tiles
     * give the rock beneath the ice rather than its surface (above {@link #ICE_SURFACE_ZOOM}).
     */
    static boolean underIceSheet(int zoom, double lat, double lon) {
        if (zoom <= ICE_SURFACE_ZOOM) return false;
        if (lat < -60) return true;
        // Greenland in two boxes, the southern one narrow enough to leave Iceland out.
        return lat >= 59.7 && lat < 66.8 && lon >= -54 && lon <= -32
                || lat >= 66.8 && lat <= 83.7 && lon >= -73 && lon <= -11;
    }

    /** The ice surface where it lies above {@code value}, else the value. */
    static double withIceSurface(double value, double iceSurface) {
        return Math.max(value, iceSurface);
    }
}
