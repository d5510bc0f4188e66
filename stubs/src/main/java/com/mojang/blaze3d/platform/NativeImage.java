/*
 * Stand-in for Minecraft's NativeImage (com.mojang.blaze3d), which can't be had here (plain; see README):
 * an inert image; writing it writes nothing.
 */
package com.mojang.blaze3d.platform;

import java.nio.file.Path;

public class NativeImage implements AutoCloseable {
    public void writeToFile(Path file) {
    }

    @Override
    public void close() {
    }
}
