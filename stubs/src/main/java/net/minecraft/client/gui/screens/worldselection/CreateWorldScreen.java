/*
 * Stand-in for Minecraft's CreateWorldScreen, which can't be had here (plain; see README): an
 * empty screen around its UI state.
 */
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The screen a new world is set up on. */
public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(WorldCreationUiState uiState) {
        super(Component.translatableWithFallback("selectWorld.create", "Create New World"));
        this.uiState = uiState;
    }

    /** Inert: the data a fresh world is set up from can't be loaded here. */
    public static void openFresh(Minecraft minecraft, Screen lastScreen) {
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }
}
