/*
 * Stand-in for Minecraft's EditBox, which can't be had here (plain; see README): keeps its text,
 * takes typed characters and Backspace at the end of the text while focused, and passes every
 * change through its filter and length limit to its responder.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A one-line text field. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    @Nullable
    private Consumer<String> responder;
    private int textColor = 0xE0E0E0;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    /**
     * Replaces the text, cut to the length limit, and tells the responder; text the filter rejects
     * leaves the box as it was.
     */
    public void setValue(String text) {
        if (filter.test(text)) {
            change(text.length() > maxLength ? text.substring(0, maxLength) : text);
        }
    }

    /** The most characters the box holds; longer text is cut. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            change(value.substring(0, maxLength));
        }
    }

    /** Which texts the box accepts. */
    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    /** Told the new text on every change. */
    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /** The grey text shown while the box is empty. */
    public void setHint(Component hint) {
        this.hint = hint;
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!isFocused() || character < ' ' || character == 127) {
            return false;
        }
        String text = value + character;
        if (text.length() <= maxLength && filter.test(text)) {
            change(text);
        }
        return true;
    }

    /** Backspace (key code 259) deletes the last character. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || keyCode != 259) {
            return false;
        }
        if (!value.isEmpty()) {
            String text = value.substring(0, value.length() - 1);
            if (filter.test(text)) {
                change(text);
            }
        }
        return true;
    }

    private void change(String text) {
        value = text;
        if (responder != null) {
            responder.accept(text);
        }
    }
}
