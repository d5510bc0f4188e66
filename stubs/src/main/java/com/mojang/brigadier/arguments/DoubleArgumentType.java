/*
 * Stands in for Mojang's Brigadier command library (small working replacement for cubicearth's
 * stand-in host): a decimal number argument within inclusive bounds.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    /**
     * Reads digits, dots and minus signs only, so words like NaN or Infinity are no numbers.
     */
    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Any Unicode digit is taken here, unlike Brigadier, which reads only 0 to 9.
        while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '.' || reader.peek() == '-')) {
            reader.skip();
        }
        String number = reader.getString().substring(start, reader.getCursor());
        if (number.isEmpty()) {
            throw new CommandSyntaxException(() -> "Expected double");
        }

        double value;
        try {
            value = Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException(() -> "Invalid double '" + number + "'");
        }
        // Unlike Brigadier, a range error leaves the cursor after the number, not at its start.
        if (value < minimum) {
            throw new CommandSyntaxException(() -> "Double must not be less than " + minimum + ", found " + value);
        }
        if (value > maximum) {
            throw new CommandSyntaxException(() -> "Double must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
