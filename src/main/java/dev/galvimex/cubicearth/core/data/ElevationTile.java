package dev.galvimex.cubicearth.core.data;

import java.io.IOException;

/**
 * An elevation tile decoded from terrarium-encoded PNG data. Each pixel packs
 * height = (R * 256 + G + B / 256) - 32768 metres.
 *
 * Many tiles are uniform, such as most of the ocean. A uniform tile stores one float instead of a
 * 65536-sample array, so far more of them fit in the tile cache.
 *
 * Heights outside [-11500, 9000] m are treated as missing (NaN).
 */
public final class ElevationTile {

    public static final int SIZE = 256;

    private static final float MIN_VALID = -11500f;
    private static final float MAX_VALID = 9000f;

    /** One height per pixel, row-major; null when {@link #uniform} carries the whole tile. */
    private final float[] heights;
    private final float uniform;

    private ElevationTile(float[] heights, float uniform) {
        this.heights = heights;
        this.uniform = uniform;
    }

    /** A tile of a single height; every pixel reads back as this value. */
    public static ElevationTile uniform(float height) {
        return new ElevationTile(null, height);
    }

    /** Decodes a 256x256 PNG tile in pure Java (no native libraries). */
    public static ElevationTile decode(byte[] png) throws IOException {
        PngDecoder.Image image = PngDecoder.decode(png);
        if (image.width() != SIZE || image.height() != SIZE) {
            throw new IOException("Unexpected elevation tile size " + image.width() + "x" + image.height());
        }
        byte[] rgba = image.rgba();
        float[] heights = new float[SIZE * SIZE];
        float first = Float.NaN;
        boolean same = true;
        for (int i = 0; i < heights.length; i++) {
            int o = i * 4;
            float h = ((rgba[o] & 0xFF) * 256f + (rgba[o + 1] & 0xFF) + (rgba[o + 2] & 0xFF) / 256f) - 32768f;
            if (h < MIN_VALID || h > MAX_VALID) {
                h = Float.NaN;
            }
            heights[i] = h;
            if (i == 0) {
                first = h;
            } else if (h != first) {
                same = false;
            }
        }
        // An all-void tile stays in array form so missing cells remain distinguishable.
        return same && !Float.isNaN(first) ? uniform(first) : new ElevationTile(heights, 0f);
    }

    public boolean isUniform() {
        return heights == null;
    }

    /** Height at pixel {@code x}/{@code y}; NaN when missing. */
    public float get(int x, int y) {
        return heights == null ? uniform : heights[y * SIZE + x];
    }

    /** An estimate of the heap the tile costs, for weighing the cache by bytes rather than entries. */
    public int weight() {
        // 32 bytes of object overhead, plus the samples where present.
        return heights == null ? 32 : 32 + SIZE * SIZE * Float.BYTES;
    }
}
