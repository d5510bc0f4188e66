package dev.galvimex.cubicearth.core.terrain;

/**
 * A separable Gaussian blur over a square land grid, with a kernel width chosen per row from how
 * many blocks a source pixel spans there.
 */
final class TerrainSmoothing {

    /** Below this sigma a direction is left unblurred. */
    private static final double LEAST_SIGMA = 0.3;
    /** Sigma beyond which the blur stops growing. */
    private static final double WIDEST_SIGMA = 3.6;
    /** Kernel half-width in sigmas. */
    private static final double CUT_OFF = 2.5;

    private static final float[] NONE = {1f};

    /** Symmetric half-kernels per row, for the horizontal and the vertical pass. */
    private final float[][] across;
    private final float[][] down;

    private TerrainSmoothing(float[][] across, float[][] down) {
        this.across = across;
        this.down = down;
    }

    /**
     * The blur for a radius given per row in source pixel sizes, or {@code null} when no row needs
     * any blurring.
     */
    static TerrainSmoothing of(double radius, double[] pixelBlocksX, double[] pixelBlocksY) {
        if (!(radius > 0)) return null;
        int rows = pixelBlocksX.length;
        float[][] across = new float[rows][];
        float[][] down = new float[rows][];
        boolean any = false;
        for (int row = 0; row < rows; row++) {
            across[row] = weights(radius / pixelBlocksX[row]);
            down[row] = weights(radius / pixelBlocksY[row]);
            any |= across[row].length > 1 || down[row].length > 1;
        }
        return any ? new TerrainSmoothing(across, down) : null;
    }

    /** Whether the given row is blurred in either direction. */
    boolean smooths(int row) {
        return across[row].length > 1 || down[row].length > 1;
    }

    /** A normalised Gaussian half-kernel for the given sigma, or {@link #NONE} below {@link #LEAST_SIGMA}. */
    private static float[] weights(double sigma) {
        if (!(sigma >= LEAST_SIGMA)) return NONE;
        sigma = Math.min(sigma, WIDEST_SIGMA);
        int reach = Math.max(1, (int) Math.ceil(CUT_OFF * sigma));
        double[] gaussian = new double[reach + 1];
        double total = 0;
        for (int k = 0; k <= reach; k++) {
            gaussian[k] = Math.exp(-(k * k) / (2 * sigma * sigma));
            total += k == 0 ? gaussian[k] : 2 * gaussian[k];
        }
        float[] weights = new float[reach + 1];
        for (int k = 0; k <= reach; k++) weights[k] = (float) (gaussian[k] / total);
        return weights;
    }

    /**
     * Replaces each cell of {@code land} in place with twice its blur minus the blur of that blur.
     * Cells marked in {@code fixed}, when given, are left unchanged.
     */
    void apply(float[] land, boolean[] fixed) {
        float[] scratch = new float[land.length];
        float[] once = new float[land.length];
        float[] twice = new float[land.length];
        blur(land, once, scratch);
        blur(once, twice, scratch);
        if (fixed == null) {
            for (int i = 0; i < land.length; i++) land[i] = 2f * once[i] - twice[i];
        } else {
            for (int i = 0; i < land.length; i++) {
                if (!fixed[i]) land[i] = 2f * once[i] - twice[i];
            }
        }
    }

    private void blur(float[] source, float[] target, float[] scratch) {
        int width = across.length;
        // horizontal pass, each row with its own kernel; unblurred rows are copied
        for (int y = 0; y < width; y++) {
            float[] weights = across[y];
            int reach = weights.length - 1;
            int row = y * width;
            if (reach == 0) {
                System.arraycopy(source, row, scratch, row, width);
                continue;
            }
            // clamp at the row ends keeps edge pixels averaged toward themselves
            float center = weights[0];
            int last = row + width - 1;
            for (int x = 0; x < width; x++) {
                int i = row + x;
                float v = center * source[i];
                if (x >= reach && x < width - reach) {
                    for (int k = 1; k <= reach; k++) v += weights[k] * (source[i - k] + source[i + k]);
                } else {
                    for (int k = 1; k <= reach; k++) {
                        v += weights[k] * (source[Math.max(row, i - k)] + source[Math.min(last, i + k)]);
                    }
                }
                scratch[i] = v;
            }
        }
        // vertical pass, clamped at the top and bottom rows; unblurred rows are copied
        for (int y = 0; y < width; y++) {
            float[] weights = down[y];
            int reach = weights.length - 1;
            int row = y * width;
            if (reach == 0) {
                System.arraycopy(scratch, row, target, row, width);
                continue;
            }
            float center = weights[0];
            for (int x = 0; x < width; x++) target[row + x] = center * scratch[row + x];
            for (int k = 1; k <= reach; k++) {
                float weight = weights[k];
                int above = Math.max(0, y - k) * width;
                int below = Math.min(width - 1, y + k) * width;
                for (int x = 0; x < width; x++) {
                    target[row + x] += weight * (scratch[above + x] + scratch[below + x]);
                }
            }
        }
    }
}
