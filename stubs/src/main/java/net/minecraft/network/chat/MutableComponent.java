/*
 * Stand-in for Minecraft's MutableComponent, which can't be had here (plain; see README): keeps its
 * text, key, fallback, arguments and appended parts and joins them in getString(); style is inert.
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Chat text that further parts can be appended to. */
public class MutableComponent implements Component {
    /** A {@code %s} or {@code %1$s} place in a translation. */
    private static final Pattern PLACE = Pattern.compile("%(?:(\\d+)\\$)?s");

    /** The literal text, or null for translated text. */
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] arguments;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, String fallback, Object[] arguments) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.arguments = arguments;
    }

    /** Style is not kept here: answers this unchanged. */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    /** Style is not kept here: answers this unchanged. */
    public MutableComponent withStyle(UnaryOperator<Style> style) {
        return this;
    }

    /** Adds {@code sibling} after this text. */
    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * The literal text, or the fallback (the key when there is none) with the arguments filled in
     * (components by their own text, other values as strings), followed by the appended parts.
     */
    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append(text);
        } else {
            Matcher place = PLACE.matcher(fallback != null ? fallback : key);
            int next = 0;
            while (place.find()) {
                int index = place.group(1) != null ? Integer.parseInt(place.group(1)) - 1 : next++;
                String value = index >= 0 && index < arguments.length ? argument(arguments[index])
                        : place.group();
                place.appendReplacement(out, Matcher.quoteReplacement(value));
            }
            place.appendTail(out);
        }
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    private static String argument(Object value) {
        return value instanceof Component component ? component.getString() : String.valueOf(value);
    }
}
