/*
 * Stand-in for the companion mod bettercubicchunks's CubeFrame, which can't be had here (plain;
 * see README). The cube is centred on the world's origin.
 */
package dev.galvimex.bettercubicchunks.cube;

/**
 * The six faces of a cube world, in the order of cubicearth's CubeProjection. Each face has its
 * own frame: local x and z run across the face and local y out of it. The frames are those of
 * CubeProjection, which rotate local coordinates to world ones.
 */
public enum CubeFrame {
    UP(1, 0, 0, 0, 0, 1),
    DOWN(1, 0, 0, 0, 0, -1),
    EAST(0, -1, 0, 0, 0, 1),
    WEST(0, 1, 0, 0, 0, 1),
    SOUTH(1, 0, 0, 0, -1, 0),
    NORTH(1, 0, 0, 0, 1, 0);

    /** The world direction of local x. */
    private final int xx, xy, xz;
    /** The world direction of local z. */
    private final int zx, zy, zz;

    CubeFrame(int xx, int xy, int xz, int zx, int zy, int zz) {
        this.xx = xx;
        this.xy = xy;
        this.xz = xz;
        this.zx = zx;
        this.zy = zy;
        this.zz = zz;
    }

    /** The face a block lies over: the one its centre's largest axis points to (ties to y, then x). */
    public static CubeFrame ofBlock(int x, int y, int z) {
        double cx = x + 0.5, cy = y + 0.5, cz = z + 0.5;
        double ax = Math.abs(cx), ay = Math.abs(cy), az = Math.abs(cz);
        if (ay >= ax && ay >= az) {
            return cy >= 0 ? UP : DOWN;
        }
        if (ax >= az) {
            return cx >= 0 ? EAST : WEST;
        }
        return cz >= 0 ? SOUTH : NORTH;
    }

    /** Local x of a world point. */
    public double toLocalX(double x, double y, double z) {
        return xx * x + xy * y + xz * z;
    }

    /** Local z of a world point. */
    public double toLocalZ(double x, double y, double z) {
        return zx * x + zy * y + zz * z;
    }

    /** Local x of the block holding a block's centre. */
    public int localBlockX(int x, int y, int z) {
        return (int) Math.floor(toLocalX(x + 0.5, y + 0.5, z + 0.5));
    }

    /** Local z of the block holding a block's centre. */
    public int localBlockZ(int x, int y, int z) {
        return (int) Math.floor(toLocalZ(x + 0.5, y + 0.5, z + 0.5));
    }
}
