/*
 * Turns PNG bytes into an RGBA raster in stages that share one byte buffer: decode walks the
 * chunks, gathering the header fields, palette and tRNS data and concatenating every IDAT body;
 * inflate expands that zlib stream to one filter byte plus one stride per row; unfilter undoes the
 * row filters in place; toRgba expands each pixel into four bytes. The stages must run in that
 * order, since toRgba expects the filter bytes still in place and the samples already unfiltered.
 */
package dev.galvimex.cubicearth.core.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A small pure-Java PNG decoder for map tiles. The feature set is deliberately narrow: non-interlaced images
 * at bit depths 8/16 (or 1/2/4 for greyscale and indexed images), all five colour types and the full PNG
 * filter set, with tRNS transparency resolved into an alpha channel.
 */
public final class PngDecoder {

    /** A decoded non-interlaced raster; the alpha byte is 255 wherever the source had none. */
    public record Image(int width, int height, byte[] rgba) {
    }

    /**
     * The eight-byte signature every PNG starts with, compared as one big-endian long.
     */
    private static final long SIGNATURE = 0x89504E470D0A1A0AL;

    private PngDecoder() {
    }

    public static Image decode(byte[] data) throws IOException {
        if (data.length < 8 || readLong(data, 0) != SIGNATURE) {
            throw new IOException("Not a PNG file");
        }
        int width = 0;
        int height = 0;
        int bitDepth = 0;
        int colorType = 0;
        byte[] palette = null;
        byte[] transparency = null;
        // IDAT bodies are appended here because one zlib stream may be split across several IDAT
        // chunks; sized to the file so it rarely has to grow.
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(Math.max(64, data.length));

        int p = 8;
        boolean sawEnd = false;
        // Twelve bytes is the smallest chunk: length, type and CRC around an empty body. Anything
        // after IEND is ignored.
        while (p + 12 <= data.length && !sawEnd) {
            int length = readInt(data, p);
            int type = readInt(data, p + 4);
            int body = p + 8;
            // readInt is signed, so a length with its top bit set reads as negative and is
            // refused; the extra 4 covers the CRC.
            if (length < 0 || body + length + 4 > data.length) {
                throw new IOException("Truncated PNG chunk");
            }
            switch (type) {
                case 0x49484452 -> { // IHDR
                    width = readInt(data, body);
                    height = readInt(data, body + 4);
                    bitDepth = data[body + 8] & 0xFF;
                    colorType = data[body + 9] & 0xFF;
                    // Byte 12 of IHDR is the interlace method; only 0 is accepted, because the row
                    // layout used below assumes a single pass.
                    if (data[body + 12] != 0) {
                        throw new IOException("Interlaced PNG files are not supported");
                    }
                }
                case 0x504C5445 -> { // PLTE
                    palette = new byte[length];
                    System.arraycopy(data, body, palette, 0, length);
                }
                case 0x74524E53 -> { // tRNS
                    transparency = new byte[length];
                    System.arraycopy(data, body, transparency, 0, length);
                }
                case 0x49444154 -> { // IDAT
                    compressed.write(data, body, length);
                }
                case 0x49454E44 -> sawEnd = true; // IEND
                // Other chunks are skipped; chunk order is not checked, so a repeated PLTE or tRNS
                // replaces the earlier one.
                default -> { }
            }
            p = body + length + 4; // skip the CRC; the zlib stream carries its own integrity check
        }
        // Also catches a file with no IHDR, where width and height stay 0.
        if (width <= 0 || height <= 0 || width > 8192 || height > 8192) {
            throw new IOException("Unsupported PNG size " + width + "x" + height);
        }

        int channels = switch (colorType) {
            case 0, 3 -> 1;
            case 2 -> 3;
            case 4 -> 2;
            case 6 -> 4;
            default -> throw new IOException("Unsupported PNG colour type " + colorType);
        };
        // Depths 8 and 16 pass for every colour type; smaller depths are refused unless the type
        // is greyscale or indexed.
        if (bitDepth != 8 && bitDepth != 16 && (bitDepth >= 8 || (colorType != 0 && colorType != 3))) {
            throw new IOException("Unsupported PNG bit depth " + bitDepth);
        }
        int bitsPerPixel = channels * bitDepth;
        // Example: 16-bit truecolour with alpha is 4 x 16 = 64 bits, so 8 bytes; 1-bit greyscale
        // gives 0, raised to 1.
        int bytesPerPixel = Math.max(1, bitsPerPixel / 8); // sub-byte pixels filter against the previous byte
        // Rounds partial bytes up: a 256-pixel row of 2-bit indexed samples needs (512 + 7) / 8 =
        // 64 bytes.
        int stride = (width * bitsPerPixel + 7) / 8; // bytes per row, without the filter byte
        // Each row keeps its leading filter byte, so a 256x256 8-bit RGBA tile needs 1025 x 256 =
        // 262400 bytes.
        byte[] raw = inflate(compressed.toByteArray(), (stride + 1) * height);
        unfilter(raw, stride, height, bytesPerPixel);
        return new Image(width, height, toRgba(raw, width, height, stride, bitDepth, colorType, palette, transparency));
    }

    /**
     * Fills exactly expected bytes; a zero return means the stream ended or wants more input,
     * which is reported as incomplete if the buffer is still short. Output beyond expected is
     * never read.
     */
    private static byte[] inflate(byte[] compressed, int expected) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            byte[] out = new byte[expected];
            int filled = 0;
            while (filled < expected) {
                int n = inflater.inflate(out, filled, expected - filled);
                if (n == 0) {
                    break;
                }
                filled += n;
            }
            if (filled < expected) {
                throw new IOException("PNG image data is incomplete");
            }
            return out;
        } catch (DataFormatException e) {
            throw new IOException("Corrupt PNG image data", e);
        } finally {
            // Releases the inflater's native memory on every path, including the failing ones.
            inflater.end();
        }
    }

    /** Reverses the per-row PNG filters in place. */
    private static void unfilter(byte[] raw, int stride, int height, int bpp) throws IOException {
        // Row y's samples start one byte past its filter byte; prev points at the row above and is
        // only read when y > 0. Rows go top to bottom and bytes left to right, so every neighbour
        // a filter reads has already been restored.
        int rowSize = stride + 1;
        for (int y = 0; y < height; y++) {
            int row = y * rowSize + 1;
            int prev = row - rowSize;
            int filter = raw[row - 1] & 0xFF;
            switch (filter) {
                case 0 -> { }
                case 1 -> {
                    // The first bpp bytes have no left neighbour, which counts as 0, so they stay
                    // as stored.
                    for (int i = bpp; i < stride; i++) {
                        raw[row + i] += raw[row + i - bpp];
                    }
                }
                case 2 -> {
                    // On the first row the row above counts as zeros, so Up changes nothing.
                    if (y > 0) {
                        for (int i = 0; i < stride; i++) {
                            raw[row + i] += raw[prev + i];
                        }
                    }
                }
                case 3 -> {
                    for (int i = 0; i < stride; i++) {
                        int a = i >= bpp ? raw[row + i - bpp] & 0xFF : 0;
                        int b = y > 0 ? raw[prev + i] & 0xFF : 0;
                        // Unsigned average rounded down: left 200 and above 100 give 150; the byte
                        // addition wraps modulo 256.
                        raw[row + i] += (byte) ((a + b) >> 1);
                    }
                }
                case 4 -> {
                    for (int i = 0; i < stride; i++) {
                        int a = i >= bpp ? raw[row + i - bpp] & 0xFF : 0;
                        int b = y > 0 ? raw[prev + i] & 0xFF : 0;
                        int c = y > 0 && i >= bpp ? raw[prev + i - bpp] & 0xFF : 0;
                        int prediction = a + b - c;
                        int pa = Math.abs(prediction - a);
                        int pb = Math.abs(prediction - b);
                        int pc = Math.abs(prediction - c);
                        // Ties favour left, then above, then upper-left. Example: a = 10, b = 20,
                        // c = 15 give prediction 15 and distances 5, 5 and 0, so c is used.
                        int predictor = pa <= pb && pa <= pc ? a : (pb <= pc ? b : c);
                        raw[row + i] += (byte) predictor;
                    }
                }
                default -> throw new IOException("Unknown PNG filter " + filter);
            }
        }
    }

    private static byte[] toRgba(byte[] raw, int width, int height, int stride, int bitDepth, int colorType,
            byte[] palette, byte[] transparency) throws IOException {
        byte[] out = new byte[width * height * 4];
        int step = bitDepth == 16 ? 2 : 1; // colour channels are their most significant byte at 16 bits
        int outPos = 0;
        for (int y = 0; y < height; y++) {
            // Skips the filter byte that inflate kept at the start of each row.
            int row = y * (stride + 1) + 1;
            for (int x = 0; x < width; x++) {
                byte red;
                byte green;
                byte blue;
                byte alpha = (byte) 0xFF;
                switch (colorType) {
                    case 0 -> { // greyscale
                        int sample = sample(raw, row, x, bitDepth);
                        // Compares the raw sample, before scaling, with the low byte of the
                        // two-byte grey value in tRNS; at 16 bits the sample is only the high
                        // byte, so the test is skipped there.
                        if (transparency != null && transparency.length >= 2 && bitDepth <= 8
                                && sample == (transparency[1] & 0xFF)) {
                            alpha = 0;
                        }
                        // Stretches sub-byte values to 0-255: a 2-bit sample of 2 becomes 2 * 255
                        // / 3 = 170.
                        int scaled = bitDepth >= 8 ? sample : sample * 255 / ((1 << bitDepth) - 1);
                        red = green = blue = (byte) scaled;
                    }
                    case 2 -> { // truecolour
                        int o = row + x * 3 * step;
                        red = raw[o];
                        green = raw[o + step];
                        blue = raw[o + 2 * step];
                        // Only 8-bit images check tRNS; its three two-byte values are compared
                        // through their low bytes.
                        if (transparency != null && transparency.length >= 6 && bitDepth == 8
                                && red == transparency[1] && green == transparency[3] && blue == transparency[5]) {
                            alpha = 0;
                        }
                    }
                    case 3 -> { // indexed
                        int index = sample(raw, row, x, bitDepth);
                        if (palette == null || index * 3 + 2 >= palette.length) {
                            throw new IOException("PNG palette index out of range");
                        }
                        red = palette[index * 3];
                        green = palette[index * 3 + 1];
                        blue = palette[index * 3 + 2];
                        // tRNS holds one alpha per palette entry; entries past its end stay
                        // opaque.
                        if (transparency != null && index < transparency.length) {
                            alpha = transparency[index];
                        }
                    }
                    case 4 -> { // greyscale + alpha
                        int o = row + x * 2 * step;
                        // At 16 bits step makes each channel read its high byte only.
                        red = green = blue = raw[o];
                        alpha = raw[o + step];
                    }
                    case 6 -> { // truecolour + alpha
                        int o = row + x * 4 * step;
                        red = raw[o];
                        green = raw[o + step];
                        blue = raw[o + 2 * step];
                        alpha = raw[o + 3 * step];
                    }
                    default -> throw new IOException("Unsupported PNG colour type " + colorType);
                }
                out[outPos++] = red;
                out[outPos++] = green;
                out[outPos++] = blue;
                out[outPos++] = alpha;
            }
        }
        return out;
    }

    /** One greyscale or palette sample; sub-byte depths (1/2/4) are packed most significant bits first. */
    private static int sample(byte[] raw, int row, int x, int bitDepth) {
        if (bitDepth == 8) {
            return raw[row + x] & 0xFF;
        }
        if (bitDepth == 16) {
            return raw[row + x * 2] & 0xFF; // only the most significant byte is kept
        }
        // Example: depth 2 and x = 5 give bit 10, so byte 1, shift 8 - 2 - 2 = 4, and the mask 3
        // keeps those two bits.
        int bit = x * bitDepth;
        int shift = 8 - bitDepth - (bit & 7);
        return ((raw[row + (bit >> 3)] & 0xFF) >> shift) & ((1 << bitDepth) - 1);
    }

    /**
     * Big-endian, as PNG stores all its integers.
     */
    private static int readInt(byte[] d, int p) {
        return ((d[p] & 0xFF) << 24) | ((d[p + 1] & 0xFF) << 16) | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
    }

    private static long readLong(byte[] d, int p) {
        // Masks the low half so its sign bit does not spread into the high half.
        return (((long) readInt(d, p)) << 32) | (readInt(d, p + 4) & 0xFFFFFFFFL);
    }
}
