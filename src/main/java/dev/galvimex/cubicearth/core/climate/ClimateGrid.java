package dev.galvimex.cubicearth.core.climate;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The baked climate grid: elevation, three temperatures and two precipitation channels, each stored as a
 * running sum of little-endian 16-bit deltas along every row.
 *
 * <p>Longitudes wrap; latitudes clamp. The grid is small enough to load whole.
 */
public final class ClimateGrid {

    /** Where the baked grid is bundled (gzipped "CECL" stream). */
    public static final String RESOURCE = "/data/cubicearth/earth/climate.bin";

    /** Temperature drop per unit of elevation. */
    public static final double LAPSE_RATE = 0.0065;

    private static final int ELEVATION = 0, T_MEAN = 1, T_WARM = 2, T_COLD = 3, P_YEAR = 4, P_DRY = 5;

    /** The conditions at one point, gathered from all six channels in a single interpolation pass. */
    public static final class Sample {

        /** Mean annual temperature. */
        public double meanTemperature;

        /** Warmest-month temperature. */
        public double warmTemperature;

        /** Coldest-month temperature. */
        public double coldTemperature;

        /** Annual precipitation. */
        public double precipitation;

        /** Precipitation of the dry season. */
        public double dryPrecipitation;
    }

    private static volatile ClimateGrid bundled;

    private final int width;
    private final int height;
    private final short[][] channels;

    private ClimateGrid(int width, int height, short[][] channels) {
        this.width = width;
        this.height = height;
        this.channels = channels;
    }

    /** The grid bundled in the mod jar, decoded on first use. */
    public static ClimateGrid bundled() {
        ClimateGrid grid = bundled;
        if (grid == null) {
            synchronized (ClimateGrid.class) {
                grid = bundled;
                if (grid == null) {
                    try (InputStream in = ClimateGrid.class.getResourceAsStream(RESOURCE)) {
                        if (in == null) {
                            throw new IllegalStateException("Climate data " + RESOURCE + " is missing from the mod jar");
                        }
                        grid = read(in);
                    } catch (IOException e) {
                        throw new IllegalStateException("Climate data " + RESOURCE + " could not be read", e);
                    }
                    bundled = grid;
                }
            }
        }
        return grid;
    }

    /** Decodes a gzipped "CECL" stream. */
    public static ClimateGrid read(InputStream compressed) throws IOException {
        DataInputStream in = new DataInputStream(new GZIPInputStream(compressed, 65536));
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (magic[0] != 'C' || magic[1] != 'E' || magic[2] != 'C' || magic[3] != 'L') {
            throw new IOException("Not a climate grid");
        }
        int version = readShort(in);
        int width = readShort(in);
        int height = readShort(in);
        int count = readShort(in);
        if (version != 2 || count < 6 || width < 2 || height < 2) {
            throw new IOException("Unsupported climate grid (version " + version + ", " + count + " channels)");
        }
        short[][] channels = new short[count][width * height];
        byte[] row = new byte[width * Short.BYTES];
        for (int c = 0; c < count; c++) {
            short[] channel = channels[c];
            for (int y = 0; y < height; y++) {
                in.readFully(row);
                short value = 0;
                for (int x = 0; x < width; x++) {
                    value += (short) ((row[x * 2] & 0xFF) | ((row[x * 2 + 1] & 0xFF) << 8));
                    channel[y * width + x] = value;
                }
            }
        }
        return new ClimateGrid(width, height, channels);
    }

    private static int readShort(DataInputStream in) throws IOException {
        int low = in.readUnsignedByte();
        return low | (in.readUnsignedByte() << 8);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Interpolated elevation at fractional position {@code (lat, lon)}. */
    public double elevation(double lat, double lon) {
        return interpolate(ELEVATION, lat, lon) * 16.0;
    }

    /** Gathers the conditions at fractional position {@code (lat, lon)} in one pass over the channels. */
    public void sample(double lat, double lon, Sample out) {
        double gx = (lon + 180.0) / 360.0 * width - 0.5;
        double gy = (90.0 - lat) / 180.0 * height - 0.5;
        int x0 = (int) Math.floor(gx), y0 = (int) Math.floor(gy);
        double fx = gx - x0, fy = gy - y0;
        int xa = Math.floorMod(x0, width), xb = Math.floorMod(x0 + 1, width);
        int ya = Math.max(0, Math.min(height - 1, y0));
        int yb = Math.max(0, Math.min(height - 1, y0 + 1));
        int i00 = ya * width + xa, i10 = ya * width + xb, i01 = yb * width + xa, i11 = yb * width + xb;
        out.meanTemperature = blend(channels[T_MEAN], i00, i10, i01, i11, fx, fy) * 0.1;
        out.warmTemperature = blend(channels[T_WARM], i00, i10, i01, i11, fx, fy) * 0.1;
        out.coldTemperature = blend(channels[T_COLD], i00, i10, i01, i11, fx, fy) * 0.1;
        // The precipitation channels hold square roots; squaring restores the amounts.
        double year = blend(channels[P_YEAR], i00, i10, i01, i11, fx, fy) * 0.125;
        double dry = blend(channels[P_DRY], i00, i10, i01, i11, fx, fy) * 0.125;
        out.precipitation = year * year;
        out.dryPrecipitation = dry * dry;
    }

    /** A single channel at fractional position, wrap-x, clamp-y. */
    private double interpolate(int channel, double lat, double lon) {
        double gx = (lon + 180.0) / 360.0 * width - 0.5;
        double gy = (90.0 - lat) / 180.0 * height - 0.5;
        int x0 = (int) Math.floor(gx), y0 = (int) Math.floor(gy);
        int xa = Math.floorMod(x0, width), xb = Math.floorMod(x0 + 1, width);
        int ya = Math.max(0, Math.min(height - 1, y0));
        int yb = Math.max(0, Math.min(height - 1, y0 + 1));
        return blend(channels[channel], ya * width + xa, ya * width + xb, yb * width + xa, yb * width + xb,
                gx - x0, gy - y0);
    }

    private static double blend(short[] data, int i00, int i10, int i01, int i11, double fx, double fy) {
        double top = data[i00] * (1 - fx) + data[i10] * fx;
        double bottom = data[i01] * (1 - fx) + data[i11] * fx;
        return top * (1 - fy) + bottom * fy;
    }
}
