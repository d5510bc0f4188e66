/*
 * Stand-in for Minecraft's PalettedContainer, which can't be had here (plain; see README). Stores a cube of
 * values (16³ block states or 4³ biomes) in a plain array, without a palette.
 */
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.List;

public class PalettedContainer<T> {
    private final int edge;
    private final Object[] values;

    /** A container of the strategy's size holding {@code value} everywhere; the registry is not needed here. */
    public PalettedContainer(List<T> registry, T value, Strategy strategy) {
        this.edge = strategy.edge;
        this.values = new Object[edge * edge * edge];
        Arrays.fill(values, value);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    /** Stores the value and returns the one it replaces. */
    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T previous = (T) values[i];
        values[i] = value;
        return previous;
    }

    private int index(int x, int y, int z) {
        return (y * edge + z) * edge + x;
    }

    /** What a container holds: the states of a section, or its biomes at quarter resolution. */
    public enum Strategy {
        SECTION_STATES(16),
        SECTION_BIOMES(4);

        private final int edge;

        Strategy(int edge) {
            this.edge = edge;
        }
    }
}
