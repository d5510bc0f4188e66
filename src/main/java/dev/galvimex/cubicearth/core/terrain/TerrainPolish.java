package dev.galvimex.cubicearth.core.terrain;

import java.util.Arrays;

/**
 * The finishing pass over a column's surface height, settled from the two rings of columns around
 * it.
 */
public final class TerrainPolish {

    /** Rings of neighbours read around every column. */
    public static final int REACH = 2;

    /** Largest spread in a dry 5x5 patch that still takes the patch's median. */
    private static final int LEVEL_RANGE = 2;

    /** Largest spread in the 3x3 patch that still takes its median. */
    private static final int GENTLE_RANGE = 3;

    private TerrainPolish() {
    }

    /**
     * The polished height of column ({@code x}, {@code z}) in a grid {@code size} wide.
     *
     * <ul>
     *   <li>If any column of the 3x3 patch is wet, the column keeps its own height.
     *   <li>If the 5x5 patch is dry and spans at most two blocks, it takes the median of all 25.
     *   <li>If the 3x3 patch spans at most {@link #GENTLE_RANGE} blocks, it takes the median of those 9.
     *   <li>Otherwise its height is clamped to the range of its eight neighbours.
     * </ul>
     */
    public static int at(int[] heights, boolean[] wet, int size, int x, int z) {
        int centre = z * size + x;
        int own = heights[centre];
        int[] around = new int[25];
        int count = 0;
        int lowest = own, highest = own;
        int lowestBeside = Integer.MAX_VALUE, highestBeside = Integer.MIN_VALUE;
        boolean dry = true;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int i = centre + dz * size + dx;
                if (wet[i]) return own;
                int h = heights[i];
                around[count++] = h;
                lowest = Math.min(lowest, h);
                highest = Math.max(highest, h);
                if (i != centre) {
                    lowestBeside = Math.min(lowestBeside, h);
                    highestBeside = Math.max(highestBeside, h);
                }
            }
        }
        // the outer ring; a wet column there stops the read
        int nearLowest = lowest, nearHighest = highest;
        for (int dz = -REACH; dz <= REACH && dry; dz++) {
            for (int dx = -REACH; dx <= REACH; dx++) {
                if (Math.abs(dx) < REACH && Math.abs(dz) < REACH) continue;
                int i = centre + dz * size + dx;
                if (wet[i]) {
                    dry = false;
                    break;
                }
                int h = heights[i];
                around[count++] = h;
                lowest = Math.min(lowest, h);
                highest = Math.max(highest, h);
            }
        }
        if (dry && highest - lowest <= LEVEL_RANGE) return middle(around, 25);
        // the first nine entries are still the 3x3 patch
        if (nearHighest - nearLowest <= GENTLE_RANGE) return middle(around, 9);
        return Math.max(lowestBeside, Math.min(highestBeside, own));
    }

    private static int middle(int[] values, int count) {
        Arrays.sort(values, 0, count);
        return values[count / 2];
    }
}
