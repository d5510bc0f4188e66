/*
 * Stand-in for Minecraft's FloatProvider, which can't be had here (plain; see README).
 */
package net.minecraft.util.valueproviders;

public abstract class FloatProvider {
}
