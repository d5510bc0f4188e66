/*
 * Stand-in for Minecraft's Screen, which can't be had here (plain; see README): keeps its widgets,
 * takes its size on init, and hands mouse and keyboard input to them.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A screen and its widgets. A left-button press goes to the first widget that takes it, which
 * becomes the focused one (a press no widget takes clears the focus); drags and the release go to
 * the focused widget, scrolls to the widgets under the mouse, keys and typed characters to the
 * focused widget. Escape (key code 256) closes the screen.
 */
public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font = new Font();
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    @Nullable
    private GuiEventListener focused;
    /** Set while the left button is held after a press that a widget took. */
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Takes the client and the size, drops the widgets and lays them out again through init(). */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        children.clear();
        focused = null;
        dragging = false;
        init();
    }

    /** Adds the widgets. */
    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** Moves the focus to {@code listener}, or to nothing. */
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    /** Draws the widgets (drawing itself is inert). */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Goes back to no screen. */
    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Called when the screen is replaced. */
    public void removed() {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : children) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                setFocused(widget);
                dragging = button == 0;
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return dragging && focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != 0 || !dragging) {
            return false;
        }
        dragging = false;
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget widget : children) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char character, int modifiers) {
        return focused != null && focused.charTyped(character, modifiers);
    }
}
