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
 * @param size the cube's width in blocks, sky included
 * @param fillPercent the share of that width that is solid ground
 * @param gravity how gravity pulls
 * @param gravityCylinderPercent the share of a face, around its centre line, where {@link GravityMode#CYLINDER}
 *                               pulls as a cylinder would
 * @param caves whether caves are carved
 * @param trees whether trees grow
 * @param edgePercent how far the solid cube's edges are rounded, as a share of its half width
 */
public record CubeWorldSettings(int size, int fillPercent, GravityMode gravity, int gravityCylinderPercent,
        boolean caves, boolean trees, int edgePercent) {

    public static final Codec<CubeWorldSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("size").forGetter(CubeWorldSettings::size),
            Codec.INT.fieldOf("fillPercent").forGetter(CubeWorldSettings::fillPercent),
            Codec.STRING.xmap(GravityMode::fromName, GravityMode::getSerializedName).fieldOf("gravity")
                    .forGetter(CubeWorldSettings::gravity),
            Codec.INT.fieldOf("gravityCylinderPercent").forGetter(CubeWorldSettings::gravityCylinderPercent),
            Codec.BOOL.fieldOf("caves").forGetter(CubeWorldSettings::caves),
            Codec.BOOL.fieldOf("trees").forGetter(CubeWorldSettings::trees),
            Codec.INT.fieldOf("edgePercent").forGetter(CubeWorldSettings::edgePercent))
            .apply(instance, CubeWorldSettings::new));

    public static CubeWorldSettings defaults() {
        return new CubeWorldSettings(4096, 75, GravityMode.FACE, 50, true, true, 0);
    }

    /** The largest size a cube world may have. */
    public static int maxSize() {
        return 65536;
    }

    /** Half the width of the solid cube: each face's ground lies this far from the centre. */
    public int solidHalf() {
        return size * fillPercent / 200;
    }

    /** The blocks of sky above each face's ground. */
    public int skyDepth() {
        return size / 2 - solidHalf();
    }

    /** The radius in blocks to which the solid cube's edges are rounded. */
    public int edgeRadius() {
        return solidHalf() * edgePercent / 100;
    }

    /** These settings with each value brought into its range, and the size onto a multiple of 16. */
    public CubeWorldSettings sanitized() {
        return new CubeWorldSettings(Math.max(512, Math.min(maxSize(), size)) / 16 * 16,
                Math.max(10, Math.min(95, fillPercent)), gravity, Math.max(0, Math.min(100, gravityCylinderPercent)),
                caves, trees, Math.max(0, Math.min(25, edgePercent)));
    }

    public CubeWorldSettings withSize(int size) {
        return new CubeWorldSettings(size, fillPercent, gravity, gravityCylinderPercent, caves, trees, edgePercent);
    }

    public CubeWorldSettings withFillPercent(int fillPercent) {
        return new CubeWorldSettings(size, fillPercent, gravity, gravityCylinderPercent, caves, trees, edgePercent);
    }

    public CubeWorldSettings withGravity(GravityMode gravity) {
        return new CubeWorldSettings(size, fillPercent, gravity, gravityCylinderPercent, caves, trees, edgePercent);
    }

    public CubeWorldSettings withCaves(boolean caves) {
        return new CubeWorldSettings(size, fillPercent, gravity, gravityCylinderPercent, caves, trees, edgePercent);
    }

    public CubeWorldSettings withEdgePercent(int edgePercent) {
        return new CubeWorldSettings(size, fillPercent, gravity, gravityCylinderPercent, caves, trees, edgePercent);
    }
}
