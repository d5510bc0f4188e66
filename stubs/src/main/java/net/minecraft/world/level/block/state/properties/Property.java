/*
 * Stand-in for Minecraft's Property, which can't be had here (plain; see README): a named property
 * of block states.
 */
package net.minecraft.world.level.block.state.properties;

/** A property whose values are of type {@code T}. */
public abstract class Property<T> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
