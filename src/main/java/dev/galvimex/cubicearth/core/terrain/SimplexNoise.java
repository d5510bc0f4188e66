package dev.galvimex.cubicearth.core.terrain;

import java.util.Random;

/**
 * Seeded simplex noise in two and three dimensions: continuous, zero on average, with features
 * about one input unit wide and values within [-1, 1]. Immutable once built, so one instance can be
 * shared between threads.
 */
public final class SimplexNoise {

    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;
    private static final double F3 = 1.0 / 3.0;
    private static final double G3 = 1.0 / 6.0;

    /** Gradient directions: the twelve edge midpoints of a cube; 2D uses their x and y. */
    private static final int[][] GRADIENTS = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
            {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};

    /** A seeded permutation of 0-255, repeated once so lookups never wrap. */
    private final int[] perm = new int[512];

    public SimplexNoise(long seed) {
        int[] base = new int[256];
        for (int i = 0; i < 256; i++) base[i] = i;
        Random random = new Random(seed);
        for (int i = 255; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = base[i];
            base[i] = base[j];
            base[j] = t;
        }
        for (int i = 0; i < 512; i++) perm[i] = base[i & 255];
    }

    private int gradient(int i, int j) {
        return perm[i + perm[j]] % 12;
    }

    private int gradient(int i, int j, int k) {
        return perm[i + perm[j + perm[k]]] % 12;
    }

    /** Noise at a point in the plane. */
    public double noise(double x, double y) {
        double s = (x + y) * F2;
        long i = (long) Math.floor(x + s);
        long j = (long) Math.floor(y + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t);
        double y0 = y - (j - t);
        // Which of the two triangles of the skewed cell holds the point.
        int i1 = x0 > y0 ? 1 : 0;
        int j1 = 1 - i1;
        double x1 = x0 - i1 + G2, y1 = y0 - j1 + G2;
        double x2 = x0 - 1.0 + 2.0 * G2, y2 = y0 - 1.0 + 2.0 * G2;
        int ii = (int) (i & 255), jj = (int) (j & 255);
        double n = corner(gradient(ii, jj), x0, y0, 0)
                + corner(gradient(ii + i1, jj + j1), x1, y1, 0)
                + corner(gradient(ii + 1, jj + 1), x2, y2, 0);
        return 70.0 * n;
    }

    /** Noise at a point in space. */
    public double noise(double x, double y, double z) {
        double s = (x + y + z) * F3;
        long i = (long) Math.floor(x + s);
        long j = (long) Math.floor(y + s);
        long k = (long) Math.floor(z + s);
        double t = (i + j + k) * G3;
        double x0 = x - (i - t), y0 = y - (j - t), z0 = z - (k - t);
        // The second and third corners of the tetrahedron holding the point, by the order of the
        // offsets.
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
            else if (x0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1; }
            else { i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1; }
        } else {
            if (y0 < z0) { i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1; }
            else if (x0 < z0) { i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1; }
            else { i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
        }
        double x1 = x0 - i1 + G3, y1 = y0 - j1 + G3, z1 = z0 - k1 + G3;
        double x2 = x0 - i2 + 2 * G3, y2 = y0 - j2 + 2 * G3, z2 = z0 - k2 + 2 * G3;
        double x3 = x0 - 1 + 3 * G3, y3 = y0 - 1 + 3 * G3, z3 = z0 - 1 + 3 * G3;
        int ii = (int) (i & 255), jj = (int) (j & 255), kk = (int) (k & 255);
        double n = corner(gradient(ii, jj, kk), x0, y0, z0, 0.6)
                + corner(gradient(ii + i1, jj + j1, kk + k1), x1, y1, z1, 0.6)
                + corner(gradient(ii + i2, jj + j2, kk + k2), x2, y2, z2, 0.6)
                + corner(gradient(ii + 1, jj + 1, kk + 1), x3, y3, z3, 0.6);
        return 32.0 * n;
    }

    private static double corner(int g, double x, double y, double z) {
        return corner(g, x, y, z, 0.5);
    }

    /** One corner's contribution: its gradient dotted with the offset, faded by distance. */
    private static double corner(int g, double x, double y, double z, double reach) {
        double t = reach - x * x - y * y - z * z;
        if (t < 0) return 0;
        t *= t;
        int[] d = GRADIENTS[g];
        return t * t * (d[0] * x + d[1] * y + d[2] * z);
    }
}
