/*
 * Stand-in for Minecraft's BlockHitResult, which can't be had here (plain; see README): the answer
 * of a ray cast against blocks.
 */
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    /** A result of {@code type} ({@code MISS} when the ray met no block). */
    public BlockHitResult(Type type) {
        super(type);
    }
}
