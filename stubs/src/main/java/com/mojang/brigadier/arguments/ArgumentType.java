/*
 * Stands in for Mojang's Brigadier command library (small working replacement for cubicearth's
 * stand-in host): reads one typed argument from the command line.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Reads the value at the reader's cursor and leaves the cursor after it.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
