/*
 * Stand-in for Minecraft's HeightProviderType, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.heightproviders;

/** The registered kind of a height provider. */
public interface HeightProviderType<P extends HeightProvider> {
}
