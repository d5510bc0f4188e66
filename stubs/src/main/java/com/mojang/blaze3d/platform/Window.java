/*
 * Stand-in for Minecraft's Window (com.mojang.blaze3d), which can't be had here (plain; see README): the
 * game window, at GUI scale 1.
 */
package com.mojang.blaze3d.platform;

public class Window {
    public double getGuiScale() {
        return 1;
    }
}
