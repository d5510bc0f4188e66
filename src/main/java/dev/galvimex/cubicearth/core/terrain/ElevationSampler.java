package dev.galvimex.cubicearth.core.terrain;

import dev.galvimex.cubicearth.core.data.ElevationTile;
import dev.galvimex.cubicearth.core.data.TileRepository;
import dev.galvimex.cubicearth.core.geo.GeoMath;

/**
 * Reads elevation at any latitude and longitude by stitching map tiles together, so terrain can
 * be generated anywhere on Earth even though tiles cover small square patches.
 */
public final class ElevationSampler {

    private final TileRepository tiles;
    private final int zoom;
    private final int tilesAcross;
    private final long pixelsAcross;

    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;
    private ElevationTile last;

    public ElevationSampler(TileRepository tiles, int zoom) {
        this.tiles = tiles;
        this.zoom = zoom;
        this.tilesAcross = 1 << zoom;
        this.pixelsAcross = (long) tilesAcross * 256;
    }

    public int zoom() {
        return zoom;
    }

    /**
     * Elevation at a global pixel coordinate. X wraps around the antimeridian; Y is clamped to the
     * map. A pixel with no data reads as {@code 0}.
     */
    public float pixel(long globalX, long globalY) {
        float value = rawPixel(globalX, globalY);
        return Float.isNaN(value) ? 0f : value;
    }

    /**
     * Like {@link #pixel} but returns the tile's value unchanged, {@link Float#NaN} included.
     */
    public float rawPixel(long globalX, long globalY) {
        long gx = globalX % pixelsAcross;
        if (gx < 0) gx += pixelsAcross;
        long gy = globalY < 0 ? 0 : Math.min(globalY, pixelsAcross - 1);

        int tx = (int) (gx >> 8);
        int ty = (int) (gy >> 8);
        if (tx != lastX || ty != lastY || last == null) {
            last = tiles.elevation(zoom, tx, ty);
            lastX = tx;
            lastY = ty;
        }
        return last.get((int) (gx & 255), (int) (gy & 255));
    }

    /** Bilinearly interpolated elevation at a latitude/longitude, smoothing between pixels. */
    public double bilinear(double lat, double lon) {
        double u = GeoMath.mercatorTileX(lon, zoom) * 256.0 - 0.5;
        double v = GeoMath.mercatorTileY(lat, zoom) * 256.0 - 0.5;
        long x0 = (long) Math.floor(u);
        long y0 = (long) Math.floor(v);
        double fx = u - x0;
        double fy = v - y0;
        double top = pixel(x0, y0) * (1 - fx) + pixel(x0 + 1, y0) * fx;
        double bottom = pixel(x0, y0 + 1) * (1 - fx) + pixel(x0 + 1, y0 + 1) * fx;
        return top * (1 - fy) + bottom * fy;
    }

    /**
     * Smooth (bicubic) elevation at a latitude/longitude, interpolated over the 4x4 pixels around
     * the point.
     */
    public double bicubic(double lat, double lon) {
        double u = GeoMath.mercatorTileX(lon, zoom) * 256.0 - 0.5;
        double v = GeoMath.mercatorTileY(lat, zoom) * 256.0 - 0.5;

        long x0 = (long) Math.floor(u);
        long y0 = (long) Math.floor(v);
        double fx = u - x0;
        double fy = v - y0;

        // Interpolate along x across the four rows, then along y across the results.
        double result = 0.0;
        for (int j = -1; j <= 2; j++) {
            double row = Interpolation.cubic(
                    pixel(x0 - 1, y0 + j), pixel(x0, y0 + j),
                    pixel(x0 + 1, y0 + j), pixel(x0 + 2, y0 + j), fx);
            result += row * Interpolation.cubicWeight(j, fy);
        }
        return result;
    }
}
