/*
 * Stand-in for Minecraft's HitResult, which can't be had here (plain; see README): what a ray cast
 * met.
 */
package net.minecraft.world.phys;

public abstract class HitResult {
    private final Type type;

    protected HitResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** What the ray met. */
    public enum Type {
        /** Nothing. */
        MISS
    }
}
