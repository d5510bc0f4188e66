/*
 * Stands in for Mojang's Brigadier command library (small working replacement for cubicearth's
 * stand-in host): what a node runs when the input ends on it.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /**
     * Returns the command's result, which {@link CommandDispatcher#execute} hands back.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
