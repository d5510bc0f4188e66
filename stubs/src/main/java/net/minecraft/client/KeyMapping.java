/*
 * Stand-in for Minecraft's KeyMapping, which can't be had here (plain; see README): a key binding; whether
 * it is held is not kept.
 */
package net.minecraft.client;

public class KeyMapping {
    public void setDown(boolean down) {
    }
}
