/*
 * Stand-in for Minecraft's Player, which can't be had here (plain; see README): a player entity
 * with its abilities.
 */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();

    public Player(Level level) {
        super(level);
    }

    /** The player's live abilities; changing a field changes the player. */
    public Abilities getAbilities() {
        return abilities;
    }

    /** Tells the server about a change of abilities: nothing is sent here. */
    public void onUpdateAbilities() {
    }
}
