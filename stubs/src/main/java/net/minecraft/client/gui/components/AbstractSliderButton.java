/*
 * Stand-in for Minecraft's AbstractSliderButton, which can't be had here (plain; see README): a
 * press or drag sets the value from the mouse's place across the slider's width.
 */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * A slider over 0 to 1. When a press or drag changes {@link #value}, applyValue is called, then
 * updateMessage.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** The position, 0 at the left edge and 1 at the right. */
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Refreshes the message from the value. */
    protected abstract void updateMessage();

    /** Takes the new value over into what the slider edits. */
    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    private void setValueFromMouse(double mouseX) {
        double old = value;
        value = Math.max(0, Math.min(1, (mouseX - getX()) / width));
        if (value != old) {
            applyValue();
        }
        updateMessage();
    }
}
