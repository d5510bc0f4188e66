/*
 * Writes small gzip-compressed climate grids in memory and reads them back through
 * ClimateGrid.read. The tests check sampled values, interpolation across the longitude seam and
 * toward the poles, and the headers that are refused. The grid is 4 columns by 3 rows, so cell
 * centres sit at longitudes -135, -45, 45 and 135 and latitudes 60, 0 and -60, with row 0 in the
 * north. A last test samples the bundled grid.
 */
package dev.galvimex.cubicearth.core.climate;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/** Covers {@link ClimateGrid}: decoding a "CECL" stream, interpolation (x wraps, y clamps), refusals, the bundled grid. */
class ClimateGridTest {

    private static final int W = 4, H = 3;

    /** Channel c at cell (x, y): 100c + 10y + x, except an elevation row that swings across the int16 range. */
    private static short value(int c, int x, int y) {
        // Elevation values near both ends of the short range make the row deltas overflow, so
        // decoding must wrap in 16 bits to get them back.
        if (c == 0 && y == 0) return (short) new int[] {30000, -30000, 12, -7}[x];
        return (short) (100 * c + 10 * y + x);
    }

    /**
     * Layout: the ASCII magic, then version, width, height and channel count as little-endian
     * 16-bit values. Then comes each channel row by row, every value stored as its difference from
     * the previous value in the row, starting from 0.
     */
    private static InputStream encode(String magic, int version, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(magic.getBytes(StandardCharsets.US_ASCII));
            for (int v : new int[] {version, W, H, count}) writeShort(out, v);
            for (int c = 0; c < count; c++) {
                for (int y = 0; y < H; y++) {
                    short previous = 0;
                    for (int x = 0; x < W; x++) {
                        // The cast wraps: -30000 after 30000 stores -60000 + 65536 = 5536, and
                        // 30000 + 5536 read back as a short is -30000 again.
                        writeShort(out, (short) (value(c, x, y) - previous));
                        previous = value(c, x, y);
                    }
                }
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static void writeShort(GZIPOutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    @Test
    void readDecodesRowDeltasIntoEveryChannel() throws IOException {
        // Channel 1 at cell (2, 1) holds 100 + 10 + 2 = 112, read as 11.2, so temperatures scale
        // by 0.1. The precipitation channels are squared after scaling by 0.125, and elevation is
        // multiplied by 16.
        ClimateGrid grid = ClimateGrid.read(encode("CECL", 2, 6));
        ClimateGrid.Sample s = new ClimateGrid.Sample();
        // cell (2, 1) is centred on latitude 0, longitude 45
        grid.sample(0, 45, s);
        assertEquals(11.2, s.meanTemperature, 1e-9);
        assertEquals(21.2, s.warmTemperature, 1e-9);
        assertEquals(31.2, s.coldTemperature, 1e-9);
        assertEquals(412 * 0.125 * 412 * 0.125, s.precipitation, 1e-9);
        assertEquals(512 * 0.125 * 512 * 0.125, s.dryPrecipitation, 1e-9);
        assertEquals(12 * 16, grid.elevation(0, 45), 1e-9);
        assertEquals(-30000 * 16, grid.elevation(60, -45), 1e-9);
        assertEquals(30000 * 16, grid.elevation(60, -135), 1e-9);
    }

    @Test
    void interpolationWrapsLongitudeAndClampsLatitude() throws IOException {
        // A seventh channel beyond the six that are read is accepted.
        ClimateGrid grid = ClimateGrid.read(encode("CECL", 2, 7));
        ClimateGrid.Sample s = new ClimateGrid.Sample();
        // longitude 180 lies halfway between the last column and the first
        assertEquals((30000 - 7) / 2.0 * 16, grid.elevation(60, 180), 1e-9);
        assertEquals(grid.elevation(60, 180), grid.elevation(60, -180), 1e-9);
        // halfway between rows 0 and 1 and across the seam: the mean of four cells
        grid.sample(30, 180, s);
        assertEquals((103 + 100 + 113 + 110) / 4.0 * 0.1, s.meanTemperature, 1e-9);
        // past the outer rows' centres the edge rows hold
        assertEquals(grid.elevation(60, -135), grid.elevation(90, -135), 1e-9);
        grid.sample(-90, -135, s);
        assertEquals(12.0, s.meanTemperature, 1e-9);
        // Latitude -75 clamps to the last row, while longitude -90 is halfway between columns 0
        // and 1: (120 + 121) / 2 * 0.1 = 12.05.
        grid.sample(-75, -90, s);
        assertEquals(12.05, s.meanTemperature, 1e-9);
    }

    @Test
    void readRefusesAnotherMagicVersionOrTooFewChannels() {
        // Refused: a different magic, versions 1 and 3, and only five channels.
        assertThrows(IOException.class, () -> ClimateGrid.read(encode("CECX", 2, 6)));
        assertThrows(IOException.class, () -> ClimateGrid.read(encode("CECL", 1, 6)));
        assertThrows(IOException.class, () -> ClimateGrid.read(encode("CECL", 3, 6)));
        assertThrows(IOException.class, () -> ClimateGrid.read(encode("CECL", 2, 5)));
    }

    @Test
    void bundledGridLoadsOnceAndIsWarmestNearTheEquator() {
        ClimateGrid grid = ClimateGrid.bundled();
        // Repeated calls return the same instance.
        assertSame(grid, ClimateGrid.bundled());
        ClimateGrid.Sample equator = new ClimateGrid.Sample(), north = new ClimateGrid.Sample();
        grid.sample(0, 20, equator);
        grid.sample(75, 20, north);
        assertTrue(equator.meanTemperature > north.meanTemperature + 10);
        assertTrue(equator.precipitation > 0);
    }
}
