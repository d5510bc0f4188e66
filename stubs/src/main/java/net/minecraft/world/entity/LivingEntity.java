/*
 * Stand-in for Minecraft's LivingEntity, which can't be had here (plain; see README): an entity
 * with a head that turns on its own.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    /** The head's yaw now and at the previous frame. */
    public float yHeadRot;
    public float yHeadRotO;

    public LivingEntity(Level level) {
        super(level);
    }
}
