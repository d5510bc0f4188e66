package dev.galvimex.cubicearth.core.data;

/**
 * The raster layers tiles are fetched for, each with its cache directory and its highest zoom level.
 */
public enum TileLayer {
    ELEVATION("elevation", 15),
    WATER("water", 13),
    TREES("trees", 12);

    private final String directory;
    private final int maxZoom;

    TileLayer(String directory, int maxZoom) {
        this.directory = directory;
        this.maxZoom = maxZoom;
    }

    /** Directory name of this layer in the disk cache, also used in log messages. */
    public String directory() {
        return directory;
    }

    /** Highest zoom level of this layer. */
    public int maxZoom() {
        return maxZoom;
    }
}
