/*
 * Builds, caches and queries a global map distortion that enlarges high terrain, together with a
 * matching exaggeration of elevation values. `of` rounds the mountains value and reuses cached
 * grids or calls `solve`. `solve` turns bundled climate elevation into a density through `density`
 * and `blur`, diffuses it spectrally with `fft2` and `velocity`, and moves one point per cell
 * along the resulting flow. It then derives area factors and inverts the displacement with
 * `invert`. Instances pair the shared grids with an origin offset, and `toReal`, `toNominal` and
 * `areaFactor` interpolate those grids after converting lat/lon through `toCell`. `lifted`,
 * `liftFactor` and `real` are static, work on metres and never touch the grids.
 */
package dev.galvimex.cubicearth.core.terrain;

import dev.galvimex.cubicearth.core.climate.ClimateGrid;
import dev.galvimex.cubicearth.core.geo.GeoMath;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Relief magnification.
 *
 * <p>A density is built from the smoothed peak land elevation, raised where
 * the land is high (tapered out toward the poles), and normalised to mean 1.
 * The density is then diffused by the heat equation, solved once with an FFT,
 * and every grid point is carried along the velocity {@code −∇ρ/ρ} (Heun's
 * method) until the density has evened out. The resulting displacement is
 * the nominal map; Newton inversion of it gives the real map, and its
 * Jacobian determinant the areal magnification.
 *
 * <p>A {@code mountains} value of 1 (anything up to 1.0001) means no warp;
 * higher values magnify high land harder. Solved grids are cached per
 * {@code mountains} rounded to hundredths.
 *
 * <p>Displacements are kept in grid-cell units on a 1024×512 equirectangular
 * grid.
 */
public final class ReliefWarp {

    /** Resolution of the warp solve — the grid every method samples. */
    public static final int W = 1024;
    public static final int H = 512;

    /**
     * Smoothed peak elevations (m) over which the density's linear factor
     * ramps from 1 up to the mountains value.
     */
    public static final double LOW_MEAN = 150;
    public static final double HIGH_MEAN = 1400;

    /**
     * Elevations (m) over which {@link #lifted} ramps the extra lift in:
     * nothing below LOW, the full {@code mountains} slope above HIGH.
     */
    public static final double LOW = 300;
    public static final double HIGH = 2400;

    /** Latitude where the density bias has tapered out; the taper starts 10° nearer the equator. */
    private static final double POLAR_LATITUDE = 65;

    /** Gaussian blur of the peak elevation field, in grid cells. */
    private static final double BLUR_SIGMA_CELLS = 1;

    /** Geometric step growth per iteration. */
    private static final double STEP_GROWTH = 1.08;
    /** First time step of the flow. */
    private static final double FIRST_STEP = 0.05;

    /** Newton iteration cap for the inverse map. */
    private static final int NEWTON_STEPS = 40;

    /**
     * Both come to 0.3515625° because the grid is twice as wide as it is tall, so solve cells are
     * square in degrees.
     */
    private static final double LON_PER_CELL = 360.0 / W;
    private static final double LAT_PER_CELL = 180.0 / H;

    /**
     * Per-cell arrays of length W*H, row-major with index y*W+x. One instance is shared by every
     * ReliefWarp built from the same cache key, and nothing in this class writes the arrays after
     * construction.
     */
    private static final class Grids {
        /** Displacement (cells) from each grid point to its preimage under the nominal map. */
        final float[] toRealX, toRealY;
        /** Displacement (cells) each grid point was carried by the flow. */
        final float[] toNominalX, toNominalY;
        /** Jacobian determinant of the flow map at each cell. */
        final float[] areaFactor;

        Grids(float[] toRealX, float[] toRealY, float[] toNominalX,
              float[] toNominalY, float[] areaFactor) {
            this.toRealX = toRealX;
            this.toRealY = toRealY;
            this.toNominalX = toNominalX;
            this.toNominalY = toNominalY;
            this.areaFactor = areaFactor;
        }
    }

    /**
     * Holds the mountains value after rounding to hundredths, so it matches the value the grids
     * were solved with rather than the caller's input.
     */
    private final double mu;
    private final Grids g;
    /** Nominal displacement at the origin, so the origin maps onto itself. */
    private final double offX, offY;

    /**
     * Converts the fixed origin to solve-grid coordinates and reads the flow displacement there.
     * toNominal subtracts this displacement and toReal adds it back, which pins the origin.
     */
    private ReliefWarp(double mu, Grids g, double originLat, double originLon) {
        this.mu = mu;
        this.g = g;
        double[] c = new double[2];
        toCell(originLat, originLon, c);
        offX = bilinear(g.toNominalX, c[0], c[1]);
        offY = bilinear(g.toNominalY, c[0], c[1]);
    }

    /** The warp for {@code mu}, or null when {@code mu} is not above 1.0001.
     *  {@code originLat/Lon} is the point that stays fixed. */
    public static ReliefWarp of(double mu, double originLat, double originLon) {
        // The negated comparison also returns null for NaN. Values from just above 1.0001 up to
        // 1.005 round to key 100 and are solved with mu 1.00, which gives a uniform density and
        // therefore no displacement.
        if (!(mu > 1.0001)) return null;
        // Quantise to hundredths so nearby values share a cached solve.
        long key = Math.round(mu * 100);
        Grids g;
        // The map is access-ordered, so get reorders its entries; lookups therefore need the lock
        // just as puts do.
        synchronized (SOLVED) {
            g = SOLVED.get(key);
        }
        // The solve runs outside the lock, so a long solve does not hold up lookups for other
        // keys. Two threads that miss on the same key each solve, and the later put replaces the
        // earlier grids.
        if (g == null) {
            g = solve(key / 100.0, ClimateGrid.bundled());
            synchronized (SOLVED) {
                SOLVED.put(key, g);
            }
        }
        return new ReliefWarp(key / 100.0, g, originLat, originLon);
    }

    public double mountains() {
        return mu;
    }

    /**
     * An access-ordered LinkedHashMap that is trimmed to three entries after each put. It keeps
     * the three most recently used solves and drops the least recently used one.
     */
    private static final Map<Long, Grids> SOLVED =
            new LinkedHashMap<Long, Grids>(4, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, Grids> e) {
                    return size() > 3;
                }
            };

    /** Monotone smoothstep ramp 0 → 1 over [low, high], C¹ at both ends. */
    private static double ramp(double h, double low, double high) {
        // This is smoothstep, so x = 0.5 gives 0.5. The value is 0 at low and 1 at high, and the
        // slope is zero at both ends, which makes it C¹.
        double x = (h - low) / (high - low);
        if (x <= 0.0) return 0.0;
        if (x >= 1.0) return 1.0;
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Antiderivative of {@link #ramp}: 0 on (−∞, low], joining the line
     * {@code (h − high) + (high − low) / 2} with unit slope at high.
     */
    private static double rampIntegral(double h, double low, double high) {
        double range = high - low;
        double x = (h - low) / range;
        if (x <= 0.0) return 0.0;
        // The full integral is range/2, because smoothstep averages 1/2 over [0, 1]; above high
        // the value grows with slope 1. With LOW 300 and HIGH 2400, h = 2400 gives 1050.
        if (x >= 1.0) return range * 0.5 + (h - high);
        // x³ − x⁴/2 is the antiderivative of 3x² − 2x³. Multiplying by range converts unit x back
        // into metres.
        return range * (x * x * x - x * x * x * x * 0.5);
    }

    /** Map a raw metres sample to the mountains-inflated elevation. */
    public static double lifted(double h, double mu) {
        // Example with mu 2: h = 2400 gives 2400 + 1050 = 3450, and h = 1000 gives x = 1/3, an
        // integral of 2100·5/162 ≈ 64.8, and ≈ 1064.8. At or below LOW the integral is zero, so
        // skipping the call changes nothing.
        if (mu > 1.0 && !(h <= LOW)) return h + (mu - 1.0) * rampIntegral(h, LOW, HIGH);
        return h;
    }

    /** ∂lifted/∂h at h, for Newton inversion. */
    public static double liftFactor(double h, double mu) {
        // The slope is 1 for mu ≤ 1, which matches lifted returning h unchanged in that case.
        if (!(mu > 1.0)) return 1.0;
        return 1.0 + (mu - 1.0) * ramp(h, LOW, HIGH);
    }

    /** Invert {@link #lifted} by Newton. */
    public static double real(double lifted, double mu) {
        // lifted never decreases and is never below h, so a lifted value at or below LOW can only
        // come from h ≤ LOW, where lifted is the identity.
        if (!(mu > 1.0) || lifted <= LOW) return lifted;
        // The seed lies at or below the root, because the integral never exceeds h and so
        // lifted(h) ≤ mu·h.
        double h = lifted / mu;
        // Runs at most 12 Newton steps and stops once a step is under 1e-6 m; otherwise the last
        // iterate is returned.
        for (int i = 0; i < 12; i++) {
            double step = (lifted(h, mu) - lifted) / liftFactor(h, mu);
            h -= step;
            if (Math.abs(step) < 1e-6) break;
        }
        return h;
    }

    // ── coordinate bridges (solve grid ↔ canvas ↔ nominal ↔ real) ──

    private static void toCell(double lat, double lon, double[] out) {
        lon = GeoMath.wrapLongitude(lon);
        // Cell centres sit at integer coordinates. Longitude −180 maps to −0.5, and −180 +
        // LON_PER_CELL/2 maps to 0. Latitude 90 maps to row −0.5, and rows grow southward.
        out[0] = (lon + 180.0) / LON_PER_CELL - 0.5;
        out[1] = (90.0 - lat) / LAT_PER_CELL - 0.5;
    }

    /** Canvas → real lat/lon, written to out[0], out[1]. */
    public void toReal(double lat, double lon, double[] out) {
        toCell(lat, lon, out);
        // Adding the origin offset undoes the subtraction made in toNominal, so the inverse grid
        // is read at the flow's own coordinates.
        double cx = out[0] + offX, cy = out[1] + offY;
        // Uses bicubic interpolation on the inverse grid. rx and ry then add the interpolated
        // displacement back onto the shifted position.
        bicubic(g.toRealX, g.toRealY, cx, cy, out);
        double rx = cx + out[0], ry = cy + out[1];
        // Latitude is clamped because a displacement can push ry past the poles; longitude wraps
        // instead.
        out[0] = GeoMath.clamp(90.0 - (ry + 0.5) * LAT_PER_CELL, -90, 90);
        out[1] = GeoMath.wrapLongitude((rx + 0.5) * LON_PER_CELL - 180.0);
    }

    /** Real → canvas lat/lon, written to out[0], out[1]. */
    public void toNominal(double lat, double lon, double[] out) {
        toCell(lat, lon, out);
        double cx = out[0], cy = out[1];
        // The forward displacement minus the origin's displacement, so the origin lands exactly on
        // itself.
        double nx = cx + bilinear(g.toNominalX, cx, cy) - offX;
        double ny = cy + bilinear(g.toNominalY, cx, cy) - offY;
        out[0] = GeoMath.clamp(90.0 - (ny + 0.5) * LAT_PER_CELL, -90, 90);
        out[1] = GeoMath.wrapLongitude((nx + 0.5) * LON_PER_CELL - 180.0);
    }

    /** Areal magnification at a lat/lon, interpolated from the solved grid. */
    public double areaFactor(double lat, double lon) {
        double[] c = new double[2];
        toCell(lat, lon, c);
        // Returns the Jacobian determinant, where 1 means the area is unchanged and 4 means a cell
        // covers four times its area on the canvas.
        return bilinear(g.areaFactor, c[0], c[1]);
    }

    /** Linear magnification (√ of area). */
    public double magnification(double lat, double lon) {
        // A negative determinant is floored to 0 so the square root stays real.
        return Math.sqrt(Math.max(0.0, areaFactor(lat, lon)));
    }

    // ── sampling ──

    private static int index(int x, int y) {
        // Both axes wrap, so row −1 reads row H−1 just as column −1 reads column W−1. floorMod
        // keeps negative inputs non-negative, which % would not.
        y = Math.floorMod(y, H);
        x = Math.floorMod(x, W);
        return y * W + x;
    }

    private static double bilinear(float[] grid, double cx, double cy) {
        // Uses floor rather than a cast so that negative coordinates select the cell to their
        // left, keeping fx and fy in [0, 1).
        int x0 = (int) Math.floor(cx), y0 = (int) Math.floor(cy);
        double fx = cx - x0, fy = cy - y0;
        double top = grid[index(x0, y0)] * (1 - fx) + grid[index(x0 + 1, y0)] * fx;
        double bot = grid[index(x0, y0 + 1)] * (1 - fx) + grid[index(x0 + 1, y0 + 1)] * fx;
        return top * (1 - fy) + bot * fy;
    }

    /** Catmull-Rom interpolation between m1 (t = 0) and m2 (t = 1). */
    private static double catmull(double m0, double m1, double m2, double m3, double t) {
        // A cubic that passes through m1 at t = 0 and m2 at t = 1, with tangents (m2−m0)/2 and
        // (m3−m1)/2.
        return 0.5 * (2.0 * m1 + (m2 - m0) * t + (2.0 * m0 - 5.0 * m1 + 4.0 * m2 - m3) * t * t
                + (3.0 * m1 - m0 - 3.0 * m2 + m3) * t * t * t);
    }

    private static void bicubic(float[] gx, float[] gy, double cx, double cy, double[] out) {
        // Works on the 4×4 neighbourhood of the containing cell. Each of four rows is interpolated
        // in x at fx, then those four results in y at fy. This is done once for each displacement
        // component.
        int x0 = (int) Math.floor(cx), y0 = (int) Math.floor(cy);
        double fx = cx - x0, fy = cy - y0;
        double rx = 0, ry = 0;
        double[] col = new double[4];
        for (int j = -1; j <= 2; j++) {
            double m0 = gx[index(x0 - 1, y0 + j)], m1 = gx[index(x0, y0 + j)];
            double m2 = gx[index(x0 + 1, y0 + j)], m3 = gx[index(x0 + 2, y0 + j)];
            col[j + 1] = catmull(m0, m1, m2, m3, fx);
        }
        rx = catmull(col[0], col[1], col[2], col[3], fy);
        for (int j = -1; j <= 2; j++) {
            double m0 = gy[index(x0 - 1, y0 + j)], m1 = gy[index(x0, y0 + j)];
            double m2 = gy[index(x0 + 1, y0 + j)], m3 = gy[index(x0 + 2, y0 + j)];
            col[j + 1] = catmull(m0, m1, m2, m3, fx);
        }
        ry = catmull(col[0], col[1], col[2], col[3], fy);
        out[0] = rx;
        out[1] = ry;
    }

    // ── the solve ──

    /**
     * Density on the solve grid: 3×3 peak land elevation, resampled,
     * Gaussian-smoothed, ramped into a factor between 1 and {@code mu}
     * (tapered out toward the poles), squared, and normalised to mean 1.
     */
    static double[] density(double mu, ClimateGrid climate) {
        // The climate grid's size is independent of W×H; the peaks are resampled onto the solve
        // grid below.
        int sw = climate.width(), sh = climate.height();
        // Land elevation on the climate grid, ocean clamped to zero.
        double[] elevation = new double[sw * sh];
        for (int y = 0; y < sh; y++) {
            double lat = 90.0 - (y + 0.5) * 180.0 / sh;
            for (int x = 0; x < sw; x++) {
                double lon = -180.0 + (x + 0.5) * 360.0 / sw;
                elevation[y * sw + x] = Math.max(0.0, climate.elevation(lat, lon));
            }
        }
        // 3×3 peak, wrapping in longitude and clamping at the poles.
        double[] peaks = new double[sw * sh];
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++) {
                // Starting at 0 is neutral for max because every elevation is already
                // non-negative.
                double m = 0;
                for (int j = -1; j <= 1; j++) {
                    // Rows clamp at the poles, while columns wrap across the date line.
                    int yy = Math.max(0, Math.min(sh - 1, y + j));
                    for (int i = -1; i <= 1; i++)
                        m = Math.max(m,
                                elevation[yy * sw + Math.floorMod(x + i, sw)]);
                }
                peaks[y * sw + x] = m;
            }
        // Bilinear resample of the peaks onto the solve grid.
        double[] onSolve = new double[W * H];
        for (int y = 0; y < H; y++) {
            // Maps solve-cell centres onto climate-grid coordinates with the centres aligned; when
            // sh equals H, sy equals y and the interpolation reduces to copying.
            double sy = (y + 0.5) * sh / H - 0.5;
            int y0 = (int) Math.floor(sy);
            double fy = sy - y0;
            int ya = Math.max(0, Math.min(sh - 1, y0));
            int yb = Math.max(0, Math.min(sh - 1, y0 + 1));
            for (int x = 0; x < W; x++) {
                double sx = (x + 0.5) * sw / W - 0.5;
                int x0 = (int) Math.floor(sx);
                double fx = sx - x0;
                int xa = Math.floorMod(x0, sw);
                int xb = Math.floorMod(x0 + 1, sw);
                double top = peaks[ya * sw + xa] * (1.0 - fx)
                        + peaks[ya * sw + xb] * fx;
                double bottom = peaks[yb * sw + xa] * (1.0 - fx)
                        + peaks[yb * sw + xb] * fx;
                onSolve[y * W + x] = top * (1.0 - fy) + bottom * fy;
            }
        }
        // Sigma 1 gives radius 3, a 7-tap kernel.
        double[] s0 = blur(onSolve, BLUR_SIGMA_CELLS);

        double[] rho = new double[W * H];
        double sum = 0;
        for (int y = 0; y < H; y++) {
            double lat = 90.0 - (y + 0.5) * LAT_PER_CELL;
            // The taper is 1 up to |lat| 55°, 0 from 65° on, and follows smoothstep in between, so
            // high land near the poles adds no density.
            double taper = 1.0 - ramp(Math.abs(lat), POLAR_LATITUDE - 10, POLAR_LATITUDE);
            for (int x = 0; x < W; x++) {
                // Example with mu 2: a smoothed peak of at least 1400 m at 30° gives d = 2 and an
                // area density of 4 before normalising, while lowland gives 1.
                double d = 1.0 + (mu - 1.0) * ramp(s0[y * W + x], LOW_MEAN, HIGH_MEAN) * taper;
                rho[y * W + x] = d * d; // area density: square of the linear factor
                sum += d * d;
            }
        }
        // Dividing by the mean makes the average density 1, so the diffused field tends to 1
        // everywhere.
        double mean = sum / rho.length;
        for (int i = 0; i < rho.length; i++) rho[i] /= mean;
        return rho;
    }

    /** Separable Gaussian blur on the solve grid, periodic in both axes. */
    private static double[] blur(double[] src, double sigma) {
        // The radius is 3σ. Normalising the kernel to sum 1 leaves a constant field unchanged.
        int radius = (int) Math.ceil(3.0 * sigma);
        double[] kernel = new double[2 * radius + 1];
        double total = 0;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = Math.exp(-0.5 * i * i / (sigma * sigma));
            total += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) kernel[i] /= total;

        double[] tmp = new double[src.length];
        // A horizontal pass into tmp, then a vertical pass into out, both wrapping; together they
        // equal a 2-D Gaussian.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                double acc = 0;
                for (int i = -radius; i <= radius; i++)
                    acc += src[y * W + Math.floorMod(x + i, W)] * kernel[i + radius];
                tmp[y * W + x] = acc;
            }
        double[] out = new double[src.length];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                double acc = 0;
                for (int j = -radius; j <= radius; j++)
                    acc += tmp[Math.floorMod(y + j, H) * W + x] * kernel[j + radius];
                out[y * W + x] = acc;
            }
        return out;
    }

    /**
     * Runs once per cache key and is the expensive path: W·H points are moved over about 171
     * steps, each needing a full inverse 2-D FFT. Forward displacements come first because both
     * the area factors and the inversion read them.
     */
    static Grids solve(double mu, ClimateGrid climate) {
        double[] rho = density(mu, climate);

        // The forward transform is taken once. Each velocity call scales a copy of this spectrum
        // to the requested time, so the diffusion is exact at every t and no stepping error builds
        // up.
        double[] f0re = rho.clone();
        double[] f0im = new double[W * H];
        fft2(f0re, f0im, false);

        // Carry one point per grid cell along the velocity of the diffusing
        // density, advancing by Heun's method: the second velocity is
        // sampled from the field at the end of the step.
        double[] rho0 = new double[W * H];
        double[] v0x = new double[W * H], v0y = new double[W * H];
        double[] rho1 = new double[W * H];
        double[] v1x = new double[W * H], v1y = new double[W * H];
        double[] fre = new double[W * H], fim = new double[W * H];
        // Run until the longest wavelength has decayed well away.
        double longest = Math.max(W, H) / (2 * Math.PI);
        // longest ≈ 162.97 cells, so T ≈ 12·26560 ≈ 318,700. The lowest mode, with wavenumber
        // 2π/1024, has k² = 1/26560 and decays by e^−12 ≈ 6e−6.
        double T = 12 * longest * longest;
        double[] px = new double[W * H];
        double[] py = new double[W * H];
        // Each point starts at its own cell centre, in cell coordinates.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                px[y * W + x] = x;
                py[y * W + x] = y;
            }

        // Steps grow geometrically from 0.05 by a factor of 1.08. Reaching T takes about 171
        // steps, and the last one is shortened by the min below.
        double t = 0, step = FIRST_STEP;
        // This primes the start field once. After that each iteration computes only the
        // end-of-step field, which the swap turns into the next start.
        velocity(f0re, f0im, fre, fim, t, rho0, v0x, v0y);
        while (t < T) {
            double nt = Math.min(T, t + step);
            velocity(f0re, f0im, fre, fim, nt, rho1, v1x, v1y);
            final double[] a0x = v0x, a0y = v0y, a1x = v1x, a1y = v1y;
            final double span = nt - t;
            // Rows run in parallel. Each task writes only its own px/py entries and uses its own
            // scratch s; the velocity arrays are only read here.
            IntStream.range(0, H).parallel().forEach(y -> {
                double[] s = new double[2];
                for (int i = y * W; i < (y + 1) * W; i++) {
                    double x = px[i], yv = py[i];
                    sample(a0x, a0y, x, yv, s);
                    double ux = s[0], uy = s[1];
                    // The predictor is an Euler step with the start velocity. The corrector
                    // averages that velocity with the end-of-step velocity sampled at the
                    // predicted point. Positions are not wrapped; sample wraps them through index.
                    sample(a1x, a1y, x + span * ux, yv + span * uy, s);
                    px[i] = x + 0.5 * span * (ux + s[0]);
                    py[i] = yv + 0.5 * span * (uy + s[1]);
                }
            });
            // The end-of-step field becomes the next step's start.
            { double[] tmp = rho0; rho0 = rho1; rho1 = tmp; }
            { double[] tmp = v0x; v0x = v1x; v1x = tmp; }
            { double[] tmp = v0y; v0y = v1y; v1y = tmp; }
            t = nt;
            step *= STEP_GROWTH;
        }

        float[] toNominalX = new float[W * H], toNominalY = new float[W * H];
        double[] ex = new double[W * H], ey = new double[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int i = y * W + x;
                // The displacement in cells, kept in double for the area derivatives and in float
                // for storage.
                ex[i] = px[i] - x;
                ey[i] = py[i] - y;
                toNominalX[i] = (float) ex[i];
                toNominalY[i] = (float) ey[i];
            }

        double[] area = new double[W * H];
        areaFactor(ex, ey, area);
        float[] areaF = new float[W * H];
        for (int i = 0; i < area.length; i++) areaF[i] = (float) area[i];

        float[] toRealX = new float[W * H], toRealY = new float[W * H];
        // The inversion reads the same float forward grids that toNominal uses, so the two
        // directions agree.
        invert(toNominalX, toNominalY, toRealX, toRealY);

        return new Grids(toRealX, toRealY, toNominalX, toNominalY, areaF);
    }

    /** Diffuse the density to time t and set the velocity to −∇ρ/ρ. */
    private static void velocity(double[] f0re, double[] f0im, double[] fre, double[] fim,
            double t, double[] rho, double[] vx, double[] vy) {
        // Multiply the spectrum by the heat kernel.
        IntStream.range(0, H).parallel().forEach(ky -> {
            // A signed frequency in radians per cell, where indices above half count as negative;
            // for example, ky = H−1 becomes −1.
            double fy = (ky <= H / 2 ? ky : ky - H) * 2 * Math.PI / H;
            for (int kx = 0; kx < W; kx++) {
                double fx = (kx <= W / 2 ? kx : kx - W) * 2 * Math.PI / W;
                // The heat kernel e^(−|k|²t). The zero frequency always gets factor 1, so the mean
                // stays 1.
                double r = Math.exp(-(fx * fx + fy * fy) * t);
                int i = ky * W + kx;
                fre[i] = f0re[i] * r;
                fim[i] = f0im[i] * r;
            }
        });
        // The input was real, so only the real part is copied as the diffused density.
        fft2(fre, fim, true);
        System.arraycopy(fre, 0, rho, 0, fre.length);
        IntStream.range(0, H).parallel().forEach(y -> {
            for (int x = 0; x < W; x++) {
                int i = y * W + x;
                // Keeps the divisor positive whatever values the round trip leaves in rho.
                double clampedRho = Math.max(1e-6, rho[i]);
                // A central difference spans two cells and is halved to give a gradient per cell.
                // The minus sign moves points from dense toward sparse regions, which spreads the
                // high land out.
                vx[i] = -0.5 * (rho[index(x + 1, y)] - rho[index(x - 1, y)]) / clampedRho;
                vy[i] = -0.5 * (rho[index(x, y + 1)] - rho[index(x, y - 1)]) / clampedRho;
            }
        });
    }

    /** Bilinear sample of two grids into out[0], out[1], wrapping at the edges. */
    private static void sample(double[] gx, double[] gy, double cx, double cy, double[] out) {
        // Computes the same weights as bilinear, shared between the two grids so that each corner
        // index is computed only once.
        int x0 = (int) Math.floor(cx), y0 = (int) Math.floor(cy);
        double fx = cx - x0, fy = cy - y0;
        int i00 = index(x0, y0), i10 = index(x0 + 1, y0);
        int i01 = index(x0, y0 + 1), i11 = index(x0 + 1, y0 + 1);
        out[0] = (gx[i00] * (1 - fx) + gx[i10] * fx) * (1 - fy)
                + (gx[i01] * (1 - fx) + gx[i11] * fx) * fy;
        out[1] = (gy[i00] * (1 - fx) + gy[i10] * fx) * (1 - fy)
                + (gy[i01] * (1 - fx) + gy[i11] * fx) * fy;
    }

    /**
     * The Jacobian of x ↦ x + e(x), computed by central differences. For example, if ex grows by
     * 0.2 per cell along x and nothing else varies, dxu = 1.2, dyv = 1 and the area is 1.2.
     */
    private static void areaFactor(double[] ex, double[] ey, double[] out) {
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                double dxu = 1.0 + 0.5 * (ex[index(x + 1, y)] - ex[index(x - 1, y)]);
                double dxv = 0.5 * (ex[index(x, y + 1)] - ex[index(x, y - 1)]);
                double dyu = 0.5 * (ey[index(x + 1, y)] - ey[index(x - 1, y)]);
                double dyv = 1.0 + 0.5 * (ey[index(x, y + 1)] - ey[index(x, y - 1)]);
                out[y * W + x] = dxu * dyv - dxv * dyu;
            }
    }

    /**
     * For every grid cell c, find the point n mapped onto it:
     * Newton on n + toNominal(n) = c, seeded at c − toNominal(c).
     */
    private static void invert(float[] toNominalX, float[] toNominalY, float[] outX, float[] outY) {
        IntStream.range(0, H).parallel().forEach(y -> {
            for (int x = 0; x < W; x++) {
                double nx = x - bilinear(toNominalX, x, y);
                double ny = y - bilinear(toNominalY, x, y);
                for (int it = 0; it < NEWTON_STEPS; it++) {
                    // The residual of n + e(n) − c; it is zero at the wanted preimage.
                    double rx = nx + bilinear(toNominalX, nx, ny) - x;
                    double ry = ny + bilinear(toNominalY, nx, ny) - y;
                    if (Math.abs(rx) < 1e-7 && Math.abs(ry) < 1e-7) break;
                    // A step of 0.01 cells. Because bilinear is piecewise linear, this yields the
                    // slope of the cell containing n, mixing two cells only within 0.01 of an
                    // edge.
                    double h = 0.01;
                    double dxdx = 1 + (bilinear(toNominalX, nx + h, ny) - bilinear(toNominalX, nx - h, ny)) / (2 * h);
                    double dxdy = (bilinear(toNominalX, nx, ny + h) - bilinear(toNominalX, nx, ny - h)) / (2 * h);
                    double dydx = (bilinear(toNominalY, nx + h, ny) - bilinear(toNominalY, nx - h, ny)) / (2 * h);
                    double dydy = 1 + (bilinear(toNominalY, nx, ny + h) - bilinear(toNominalY, nx, ny - h)) / (2 * h);
                    double det = dxdx * dydy - dxdy * dydx;
                    // A near-singular Jacobian ends the iteration, and the last n reached is kept.
                    if (Math.abs(det) < 1e-9) break;
                    // Solves J·d = r for the 2×2 case by Cramer's rule.
                    double ddx = (dydy * rx - dxdy * ry) / det;
                    double ddy = (-dydx * rx + dxdx * ry) / det;
                    // Cap each Newton step at four cells.
                    double len = Math.hypot(ddx, ddy);
                    if (len > 4) {
                        ddx *= 4 / len;
                        ddy *= 4 / len;
                    }
                    nx -= ddx;
                    ny -= ddy;
                }
                // The result is stored as a displacement from the cell itself, in cells.
                outX[y * W + x] = (float) (nx - x);
                outY[y * W + x] = (float) (ny - y);
            }
        });
    }

    // ── FFT (iterative radix-2; rows, then columns) ──

    private static void fft2(double[] re, double[] im, boolean inverse) {
        // Copies each row into its own buffers so that parallel tasks share no scratch. forEach
        // returns only when every row is done, so the column pass always sees finished rows.
        IntStream.range(0, H).parallel().forEach(y -> {
            double[] tr = new double[W], ti = new double[W];
            System.arraycopy(re, y * W, tr, 0, W);
            System.arraycopy(im, y * W, ti, 0, W);
            fft(tr, ti, inverse);
            System.arraycopy(tr, 0, re, y * W, W);
            System.arraycopy(ti, 0, im, y * W, W);
        });
        IntStream.range(0, W).parallel().forEach(x -> {
            double[] tr = new double[H], ti = new double[H];
            for (int y = 0; y < H; y++) {
                tr[y] = re[y * W + x];
                ti[y] = im[y * W + x];
            }
            fft(tr, ti, inverse);
            for (int y = 0; y < H; y++) {
                re[y * W + x] = tr[y];
                im[y * W + x] = ti[y];
            }
        });
    }

    /**
     * The length must be a power of two, as 1024 and 512 are; the bit-reversal and butterfly
     * pairing depend on it.
     */
    private static void fft(double[] re, double[] im, boolean inverse) {
        int n = re.length;
        // A bit-reversal permutation in which j holds i with its bits reversed. Swapping only when
        // i < j exchanges each pair once.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double s = re[i]; re[i] = re[j]; re[j] = s;
                s = im[i]; im[i] = im[j]; im[j] = s;
            }
        }
        // Butterflies for len = 2, 4, … n. The twiddle advances by complex multiplication with
        // e^(±2πi/len) instead of calling cos and sin for every k.
        for (int len = 2; len <= n; len <<= 1) {
            double angle = 2 * Math.PI / len * (inverse ? 1 : -1);
            double wlr = Math.cos(angle), wli = Math.sin(angle);
            for (int i = 0; i < n; i += len) {
                double wr = 1, wi = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = i + k + len / 2;
                    double vr = re[b] * wr - im[b] * wi;
                    double vi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - vr; im[b] = im[a] - vi;
                    re[a] += vr; im[a] += vi;
                    double nwr = wr * wlr - wi * wli;
                    wi = wr * wli + wi * wlr;
                    wr = nwr;
                }
            }
        }
        // Each 1-D inverse divides by its own n, so an fft2 inverse divides by W·H in total and a
        // forward-then-inverse round trip returns the input.
        if (inverse) {
            for (int i = 0; i < n; i++) {
                re[i] /= n;
                im[i] /= n;
            }
        }
    }
}
