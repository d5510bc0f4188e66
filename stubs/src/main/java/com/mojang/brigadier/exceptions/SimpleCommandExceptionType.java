/*
 * Stands in for Mojang's Brigadier command library (small working replacement for cubicearth's
 * stand-in host): an error with a fixed message.
 */
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }
}
