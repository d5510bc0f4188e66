/*
 * Stand-in for Minecraft's Screenshot, which can't be had here (plain; see README): nothing is drawn,
 * so shots are blank and nothing is saved.
 */
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    /** Saves a shot of {@code target} as {@code name} under the game folder: nothing is saved or reported. */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
    }

    public static NativeImage takeScreenshot(RenderTarget target) {
        return new NativeImage();
    }
}
