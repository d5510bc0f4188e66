/*
 * Stands in for Mojang's Brigadier command library (small working replacement for cubicearth's
 * stand-in host): the text of a command error, which the game's chat Component implements.
 */
package com.mojang.brigadier;

public interface Message {
    String getString();
}
