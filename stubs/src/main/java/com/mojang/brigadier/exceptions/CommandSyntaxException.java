/*
 * Stands in for Mojang's Brigadier command library (small working replacement for cubicearth's
 * stand-in host): a command that cannot be parsed or that fails, with the message for the player.
 */
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    /**
     * Takes the message's text as the exception message.
     */
    public CommandSyntaxException(Message message) {
        super(message.getString());
    }
}
