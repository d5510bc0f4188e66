/*
 * Stands in for Mojang's Brigadier command library (small working replacement for cubicearth's
 * stand-in host): the source and the parsed arguments handed to a running command.
 */
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    /**
     * Returns the parsed value of the named argument; throws IllegalArgumentException when the
     * command has no such argument of that type.
     */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("No argument '" + name + "' of type " + type.getSimpleName());
        }
        return type.cast(value);
    }
}
