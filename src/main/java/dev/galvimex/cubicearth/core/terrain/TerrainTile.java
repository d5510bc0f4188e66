package dev.galvimex.cubicearth.core.terrain;

/**
 * Sampled terrain for one region: land height and, for wet regions, water level, water occurrence
 * and distance grids, each with a border of {@link #APRON} cells around the region.
 */
public final class TerrainTile {

    /** Width of the sampled border around the region, in cells. */
    public static final int APRON = 2;

    public static final int SIZE = 260;

    public static final int MAX_DISTANCE = 16;

    public static final double WATERLINE = 33.0;

    private final float[] land;
    /** Water surface per cell, NaN where there is none. */
    private final float[] level;
    private final byte[] occurrence;
    private final byte[] distance;
    private final boolean openSea;

    private TerrainTile(float[] land, float[] level, byte[] occurrence, byte[] distance, boolean openSea) {
        this.land = land;
        this.level = level;
        this.occurrence = occurrence;
        this.distance = distance;
        this.openSea = openSea;
    }

    static TerrainTile dry(float[] land) {
        return new TerrainTile(land, null, null, null, false);
    }

    static TerrainTile openSea() {
        return new TerrainTile(null, null, null, null, true);
    }

    static TerrainTile wet(float[] land, float[] level, byte[] occurrence, byte[] distance) {
        return new TerrainTile(land, level, occurrence, distance, false);
    }

    public boolean isOpenSea() {
        return openSea;
    }

    public boolean hasWater() {
        return level != null;
    }

    private static int index(int x, int y) {
        return (y + APRON) * SIZE + (x + APRON);
    }

    float landAt(int x, int y) {
        return land[index(x, y)];
    }

    /** Bicubic land height at a cell plus a fractional offset. */
    public double land(int x, int y, double fx, double fy) {
        double sum = 0;
        for (int j = -1; j <= 2; j++) {
            int row = index(x - 1, y + j);
            double v = Interpolation.cubic(land[row], land[row + 1], land[row + 2], land[row + 3], fx);
            sum += v * Interpolation.cubicWeight(j, fy);
        }
        return sum;
    }

    /** Bilinear land height at a cell plus a fractional offset. */
    public double landLinear(int x, int y, double fx, double fy) {
        int i = index(x, y);
        double top = land[i] * (1 - fx) + land[i + 1] * fx;
        double bottom = land[i + SIZE] * (1 - fx) + land[i + SIZE + 1] * fx;
        return top * (1 - fy) + bottom * fy;
    }

    /** The water surface at a fractional position; NaN where any corner has no level. */
    public double level(int x, int y, double fx, double fy) {
        int i = index(x, y);
        float a = level[i], b = level[i + 1], c = level[i + SIZE], d = level[i + SIZE + 1];
        if (Float.isNaN(a) || Float.isNaN(b) || Float.isNaN(c) || Float.isNaN(d)) return Double.NaN;
        double top = a * (1 - fx) + b * fx;
        double bottom = c * (1 - fx) + d * fx;
        return top * (1 - fy) + bottom * fy;
    }

    public double occurrence(int x, int y, double fx, double fy) {
        int i = index(x, y);
        double top = (occurrence[i] & 0xFF) * (1 - fx) + (occurrence[i + 1] & 0xFF) * fx;
        double bottom = (occurrence[i + SIZE] & 0xFF) * (1 - fx) + (occurrence[i + SIZE + 1] & 0xFF) * fx;
        return (top * (1 - fy) + bottom * fy) * 0.5;
    }

    public double distance(int x, int y, double fx, double fy) {
        int i = index(x, y);
        double top = (distance[i] & 0xFF) * (1 - fx) + (distance[i + 1] & 0xFF) * fx;
        double bottom = (distance[i + SIZE] & 0xFF) * (1 - fx) + (distance[i + SIZE + 1] & 0xFF) * fx;
        return (top * (1 - fy) + bottom * fy) / 15.0;
    }

    /** Approximate retained size in bytes. */
    public int weight() {
        int bytes = 64;
        int cells = SIZE * SIZE;
        if (land != null) bytes += cells * 4;
        if (level != null) bytes += cells * 4;
        if (occurrence != null) bytes += cells;
        if (distance != null) bytes += cells;
        return bytes;
    }
}
