package dev.galvimex.cubicearth.core.data;

import java.io.IOException;

/**
 * A 256x256 per-pixel percentage grid decoded from an overlay PNG: 0-255 values scaled to 0-100.
 * The two encodings differ, so the decoder is chosen by which layer the tile came from:
 *
 * The water mask: value = round(blue * 100 / 255) on non-transparent pixels, 0 on transparent ones.
 * Tree canopy: value = round(alpha * 100 / 255).
 *
 * A tile whose pixels all carry the same percentage stores that single value instead of the 256x256 array,
 * so far more tiles fit the cache budget.
 */
public final class OverlayTile {

    public static final int SIZE = 256;

    /** The shared stand-in for tiles that are not available. */
    public static final OverlayTile MISSING = new OverlayTile(null, (byte) 0, true);

    /** One percentage per pixel, row-major; null when {@link #uniform} carries the whole tile. */
    private final byte[] values;
    private final byte uniform;
    private final boolean missing;

    private OverlayTile(byte[] values, byte uniform, boolean missing) {
        this.values = values;
        this.uniform = uniform;
        this.missing = missing;
    }

    /** A tile where every pixel carries the same percentage (0-100). */
    public static OverlayTile uniform(int percent) {
        return new OverlayTile(null, (byte) percent, false);
    }

    /** Decodes a blue-channel water-mask tile (see the class notes for the formula). */
    public static OverlayTile decodeWater(byte[] png) throws IOException {
        return decode(png, true);
    }

    /** Decodes an alpha-channel tree-canopy tile (see the class notes for the formula). */
    public static OverlayTile decodeTrees(byte[] png) throws IOException {
        return decode(png, false);
    }

    private static OverlayTile decode(byte[] png, boolean waterMask) throws IOException {
        PngDecoder.Image image = PngDecoder.decode(png);
        if (image.width() != SIZE || image.height() != SIZE) {
            throw new IOException("Unexpected overlay tile size " + image.width() + "x" + image.height());
        }
        byte[] rgba = image.rgba();
        byte[] values = new byte[SIZE * SIZE];
        boolean same = true;
        for (int i = 0; i < values.length; i++) {
            int o = i * 4;
            int alpha = rgba[o + 3] & 0xFF;
            int raw = waterMask ? (alpha == 0 ? 0 : (rgba[o + 2] & 0xFF)) : alpha;
            byte value = (byte) ((raw * 100 + 127) / 255);
            values[i] = value;
            if (value != values[0]) {
                same = false;
            }
        }
        return same ? OverlayTile.uniform(values[0]) : new OverlayTile(values, (byte) 0, false);
    }

    /** True only for the MISSING stand-in, not for a decoded all-zero tile. */
    public boolean isMissing() {
        return missing;
    }

    public boolean isUniform() {
        return values == null;
    }

    /** Coverage percentage (0-100) at pixel {@code x}/{@code y}. */
    public int get(int x, int y) {
        return values == null ? uniform : values[y * SIZE + x];
    }

    /** An estimate of the heap the tile costs, for weighing the cache by bytes. */
    public int weight() {
        // 32 bytes of object overhead, plus the samples where present.
        return values == null ? 32 : 32 + SIZE * SIZE;
    }
}
