/*
 * Stand-in for Minecraft's VerticalAnchor, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

/** A height given in a world generation context; only absolute heights here. */
public final class VerticalAnchor {
    private final int y;

    private VerticalAnchor(int y) {
        this.y = y;
    }

    public static VerticalAnchor absolute(int y) {
        return new VerticalAnchor(y);
    }

    public int resolveY(WorldGenerationContext context) {
        return y;
    }
}
