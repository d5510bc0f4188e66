/*
 * Stand-in for Minecraft's ClientLevel, which can't be had here (plain; see README): the level the client
 * shows, a plain level of its dimension type.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel(Holder<DimensionType> dimensionType) {
        super(dimensionType);
    }
}
