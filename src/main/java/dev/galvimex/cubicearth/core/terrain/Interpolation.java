package dev.galvimex.cubicearth.core.terrain;

/**
 * Interpolation helpers shared by the samplers and the terrain: the Catmull-Rom cubic through four
 * samples at -1, 0, 1 and 2, its weights one sample at a time, and the linear and smooth steps.
 */
public final class Interpolation {

    private Interpolation() {
    }

    /**
     * The Catmull-Rom cubic through {@code p1} at {@code t} 0 and {@code p2} at {@code t} 1, from
     * samples at -1, 0, 1 and 2.
     */
    public static double cubic(double p0, double p1, double p2, double p3, double t) {
        return p0 * cubicWeight(-1, t) + p1 * cubicWeight(0, t) + p2 * cubicWeight(1, t) + p3 * cubicWeight(2, t);
    }

    /**
     * The coefficient of the sample at {@code j} (-1 to 2) in {@link #cubic}; the four weights sum
     * to 1 for every {@code t}.
     */
    public static double cubicWeight(int j, double t) {
        double t2 = t * t, t3 = t2 * t;
        return switch (j) {
            case -1 -> 0.5 * (-t + 2 * t2 - t3);
            case 0 -> 0.5 * (2 - 5 * t2 + 3 * t3);
            case 1 -> 0.5 * (t + 4 * t2 - 3 * t3);
            default -> 0.5 * (-t2 + t3);
        };
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** 0 at {@code edge0} or below, 1 at {@code edge1} or above, a smooth S between. */
    public static double smoothstep(double edge0, double edge1, double x) {
        double t = Math.max(0, Math.min(1, (x - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }
}
