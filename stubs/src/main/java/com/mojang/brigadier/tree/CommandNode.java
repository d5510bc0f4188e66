/*
 * Stands in for Mojang's Brigadier command library (small working replacement for cubicearth's
 * stand-in host): one node of a command tree, with its children, requirement and command.
 */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /**
     * Reads this node's word or argument at the reader's cursor, putting an argument's value into
     * arguments under its name. Returns false when a literal does not match; an argument that
     * cannot be read throws.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    /**
     * Null when the input may not end on this node.
     */
    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /**
     * Adds the child, replacing any earlier child of the same name.
     */
    public void addChild(CommandNode<S> node) {
        children.put(node.getName(), node);
    }

    /**
     * In the order in which they were added.
     */
    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }
}
