/*
 * Stand-in for Minecraft's LightLayer, which can't be had here (plain; see README): the two kinds
 * of light.
 */
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
