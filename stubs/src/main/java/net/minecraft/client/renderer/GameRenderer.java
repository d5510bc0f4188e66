/*
 * Stand-in for Minecraft's GameRenderer, which can't be had here (plain; see README): holds the camera;
 * draws nothing.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }
}
