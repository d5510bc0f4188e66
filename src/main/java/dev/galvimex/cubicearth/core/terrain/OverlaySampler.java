package dev.galvimex.cubicearth.core.terrain;

import dev.galvimex.cubicearth.core.data.OverlayTile;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.data.TileRepository;
import dev.galvimex.cubicearth.core.geo.GeoMath;

/**
 * Reads an overlay layer (water or tree cover) at any point on Earth by stitching its tiles
 * together, the overlay counterpart of {@link ElevationSampler}.
 */
public final class OverlaySampler {

    /** Marks a point whose tile is missing. */
    public static final int NO_DATA = -1;

    private final TileRepository tiles;
    private final TileLayer layer;
    private final int zoom;
    private final long pixelsAcross;

    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;
    private OverlayTile last;

    public OverlaySampler(TileRepository tiles, TileLayer layer, int zoom) {
        this.tiles = tiles;
        this.layer = layer;
        this.zoom = zoom;
        this.pixelsAcross = (long) (1 << zoom) * 256;
    }

    public int zoom() {
        return zoom;
    }

    /**
     * The value at a global pixel, or {@link #NO_DATA} where the tile is missing. X wraps around
     * the antimeridian; Y is clamped to the map.
     */
    public int pixel(long globalX, long globalY) {
        long gx = globalX % pixelsAcross;
        if (gx < 0) gx += pixelsAcross;
        long gy = globalY < 0 ? 0 : Math.min(globalY, pixelsAcross - 1);

        int tx = (int) (gx >> 8);
        int ty = (int) (gy >> 8);
        if (tx != lastX || ty != lastY || last == null) {
            last = layer == TileLayer.WATER ? tiles.water(zoom, tx, ty) : tiles.trees(zoom, tx, ty);
            lastX = tx;
            lastY = ty;
        }

        return last.isMissing() ? NO_DATA : last.get((int) (gx & 255), (int) (gy & 255));
    }

    /** Bilinear overlay value at a latitude/longitude. */
    public double bilinear(double lat, double lon) {
        double u = GeoMath.mercatorTileX(lon, zoom) * 256.0 - 0.5;
        double v = GeoMath.mercatorTileY(lat, zoom) * 256.0 - 0.5;
        return bilinearPixel(u, v);
    }

    /** Bilinear overlay value at a global pixel position; NO_DATA corners count as zero. */
    public double bilinearPixel(double u, double v) {
        long x0 = (long) Math.floor(u);
        long y0 = (long) Math.floor(v);
        double fx = u - x0;
        double fy = v - y0;

        // NO_DATA (-1) is clamped to 0.
        double top = Math.max(0, pixel(x0, y0)) * (1 - fx) + Math.max(0, pixel(x0 + 1, y0)) * fx;
        double bottom = Math.max(0, pixel(x0, y0 + 1)) * (1 - fx) + Math.max(0, pixel(x0 + 1, y0 + 1)) * fx;
        return top * (1 - fy) + bottom * fy;
    }
}
