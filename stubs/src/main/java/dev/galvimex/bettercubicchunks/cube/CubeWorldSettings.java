/*
 * Stand-in for the companion mod bettercubicchunks's CubeWorldSettings, which can't be had here
 * (plain; see README).
 */
package dev.galvimex.bettercubicchunks.cube;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The shape of a cube world.
 *
 * @param solidHalf half the width of the solid cube, in blocks: each face's ground lies this far
 *                  from the centre
 * @param skyDepth the blocks of sky above each face's ground
 * @param edgeRadius the radius in blocks to which the cube's edges are rounded
 */
public record CubeWorldSettings(int solidHalf, int skyDepth, int edgeRadius) {

    public static final Codec<CubeWorldSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("solidHalf").forGetter(CubeWorldSettings::solidHalf),
            Codec.INT.fieldOf("skyDepth").forGetter(CubeWorldSettings::skyDepth),
            Codec.INT.fieldOf("edgeRadius").forGetter(CubeWorldSettings::edgeRadius))
            .apply(instance, CubeWorldSettings::new));
}
