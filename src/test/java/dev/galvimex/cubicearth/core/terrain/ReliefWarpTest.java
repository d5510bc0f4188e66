/*
 * Tests ReliefWarp's static functions: of, which gives no warp (null) for a mountains factor of
 * one or NaN, and lifted and real, which map a height and its lifted height to each other. Fixed
 * heights are checked for rising order, where lifting starts, round trips both ways, and the slope
 * above the top band.
 */
package dev.galvimex.cubicearth.core.terrain;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Covers {@link ReliefWarp}: no warp at mountains 1, and {@code lifted}/{@code real} as inverses above it. */
class ReliefWarpTest {

    /**
     * The heights straddle the points where the lift starts and where its slope becomes full, on
     * both sides of each.
     */
    private static final double[] HEIGHTS = {-400, 0, 299, 300, 301, 1000, 1350, 2399, 2400, 4000, 8848};

    @Test
    void mountainsOfOneMeansNoWarp() {
        assertNull(ReliefWarp.of(1, 46.6863, 7.8632));
        // A factor within 0.00005 of one also counts as no warp.
        assertNull(ReliefWarp.of(1.00005, 46.6863, 7.8632));
        assertNull(ReliefWarp.of(Double.NaN, 46.6863, 7.8632));
        for (double h : HEIGHTS) {
            assertEquals(h, ReliefWarp.lifted(h, 1));
            assertEquals(h, ReliefWarp.real(h, 1));
        }
    }

    @Test
    void liftedRaisesHighLandOnlyAndRealUndoesIt() {
        for (double mu : new double[] {1.5, 2, 3}) {
            double previous = Double.NEGATIVE_INFINITY;
            for (double h : HEIGHTS) {
                double lifted = ReliefWarp.lifted(h, mu);
                assertTrue(lifted > previous, "lifted rises with h");
                // This compares two booleans: the height is unchanged exactly when it is at or
                // below LOW.
                assertEquals(h <= ReliefWarp.LOW, lifted == h, "lift starts above LOW at " + h);
                assertEquals(h, ReliefWarp.real(lifted, mu), 1e-6, "mu " + mu + " h " + h);
                assertEquals(h, ReliefWarp.lifted(ReliefWarp.real(h, mu), mu), 1e-6, "mu " + mu + " h " + h);
                previous = lifted;
            }
        }
        // above HIGH the slope is the full mountains value
        assertEquals(3450, ReliefWarp.lifted(2400, 2), 1e-9);
        // With a factor of 2, 1000 m more height above 2400 adds 2000 m to the lifted height.
        assertEquals(3450 + 2 * 1000, ReliefWarp.lifted(3400, 2), 1e-9);
    }
}
