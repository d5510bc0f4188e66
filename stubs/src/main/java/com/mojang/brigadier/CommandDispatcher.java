/*
 * Stands in for Mojang's Brigadier command library (small working replacement for cubicearth's
 * stand-in host): holds the registered command trees and parses and runs typed commands.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    /**
     * Holds the top-level literals; its own name is never matched.
     */
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    /**
     * Adds the command tree at the top level, replacing any earlier tree of the same name.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses the input (without a leading slash) node by node, one space between nodes, and runs
     * the command of the node where it ends. Nodes whose requirement the source fails are never
     * reached.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;

        while (reader.canRead()) {
            if (node != root) {
                // next() leaves the cursor on the space after the node it read.
                reader.skip();
                if (!reader.canRead()) {
                    throw new CommandSyntaxException(() -> "Incorrect argument for command");
                }
            }
            node = next(node, reader, arguments, source);
        }

        if (node.getCommand() == null) {
            throw new CommandSyntaxException(() -> "Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * Returns the first usable child, in the order added, that reads a whole word or argument at
     * the cursor, leaving the cursor at the end of the input or on the following space. When none
     * does, the first argument error is thrown, or else an unknown-command error.
     */
    private CommandNode<S> next(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = null;

        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            try {
                if (child.parse(reader, arguments)) {
                    if (!reader.canRead() || reader.peek() == ' ') {
                        return child;
                    }
                    if (failure == null) {
                        failure = new CommandSyntaxException(
                                () -> "Expected whitespace to end one argument, but found trailing data");
                    }
                }
            } catch (CommandSyntaxException e) {
                if (failure == null) {
                    failure = e;
                }
            }
            reader.setCursor(start);
        }

        if (failure != null) {
            throw failure;
        }
        throw new CommandSyntaxException(node == root
                ? () -> "Unknown or incomplete command"
                : () -> "Incorrect argument for command");
    }
}
