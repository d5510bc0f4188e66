/*
 * Stand-in for Minecraft's SurfaceRules, which can't be had here (plain; see README).
 */
package net.minecraft.world.level.levelgen;

public final class SurfaceRules {
    /** A surface rule of noise settings; vanilla's rules are not rebuilt. */
    public interface RuleSource {
    }

    /**
     * The column that surface rules are evaluated for (the target of SurfaceRulesContextMixin).
     * The surface system is inert, so nothing sets it here.
     */
    protected static final class Context {
        int blockX;
        int blockZ;
        int surfaceDepth;

        /** The lowest level the surface may lie at: no noise here, so 0. */
        int getMinSurfaceLevel() {
            return 0;
        }
    }
}
