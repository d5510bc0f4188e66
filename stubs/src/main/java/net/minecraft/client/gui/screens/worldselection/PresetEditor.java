/*
 * Stand-in for Minecraft's PresetEditor, which can't be had here (plain; see README).
 */
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

/** Makes the Customize screen of a world preset. */
public interface PresetEditor {
    Screen createEditScreen(CreateWorldScreen lastScreen, WorldCreationContext context);
}
