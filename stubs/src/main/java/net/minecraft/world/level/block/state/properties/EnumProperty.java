/*
 * Stand-in for Minecraft's EnumProperty, which can't be had here (plain; see README): a block state
 * property whose values are the constants of an enum.
 */
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    public EnumProperty(String name) {
        super(name);
    }
}
