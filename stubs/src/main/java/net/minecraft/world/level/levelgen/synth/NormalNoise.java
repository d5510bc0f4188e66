/*
 * Stand-in for Minecraft's NormalNoise, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen.synth;

/** Vanilla's noise; only its registry entry type is used here. */
public class NormalNoise {
    /** The parameters of a registered noise ({@code Registries.NOISE}); vanilla's are not rebuilt. */
    public static final class NoiseParameters {
    }
}
