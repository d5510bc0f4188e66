/*
 * Reaches Vast Terrain only through reflection, so this class has no compile-time dependency on
 * it. It can open the models screen, ask whether model files are ready, and open the customize
 * screen on default terrain settings. Both screen openers put the client's current screen in as
 * the parent of the new one and turn any reflection failure into an IllegalStateException. The
 * readiness check instead answers true when reflection fails.
 */
package dev.galvimex.cubicearth.client;

import dev.galvimex.cubicearth.CubicEarth;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Reflection doors into Vast Terrain, and nothing but.
 *
 * <p>Every string here names a class in Vast Terrain, every reflective call is
 * wrapped, and opening a screen in a game without the mod, or with moved
 * screens, fails with an {@link IllegalStateException} that says so.
 */
final class VastScreensProbe {

    /**
     * Looked up with Class.forName on every call; nothing is cached.
     */
    private static final String CLIENT = "dev.galvimex.vastterrain.client.VastClient";
    private static final String ASSETS = "dev.galvimex.vastterrain.core.diffusion.ModelAssets";
    private static final String CUSTOMIZE = "dev.galvimex.vastterrain.client.VastCustomizeScreen";
    private static final String SETTINGS = "dev.galvimex.vastterrain.core.terrain.TerrainSettings";

    private VastScreensProbe() {
    }

    static void openModels(Minecraft client) {
        try {
            // modelsScreen must be a public static method taking (Screen, Runnable), because it is
            // invoked with a null target.
            Method factory = Class.forName(CLIENT)
                    .getMethod("modelsScreen", Screen.class, Runnable.class);
            // The completion callback only writes a log line; it never changes screens.
            Runnable onReady = () -> CubicEarth.LOGGER.info("[selftest] The models screen says the files are ready");
            client.setScreen((Screen) factory.invoke(null, client.screen, onReady));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Vast Terrain is not in this game, or its screens changed", e);
        }
    }

    static boolean modelsReady() {
        try {
            // ready must be public and static and return a Boolean, which is cast and unboxed
            // here.
            return (Boolean) Class.forName(ASSETS).getMethod("ready").invoke(null);
        } catch (ReflectiveOperationException e) {
            // a missing or changed mod counts as ready
            return true;
        }
    }

    static void openCustomize(Minecraft client) {
        try {
            Class<?> settings = Class.forName(SETTINGS);
            // DEFAULT is read as a public static field, giving the settings the screen opens with.
            Object defaults = settings.getField("DEFAULT").get(null);
            // getConstructor needs a public constructor whose parameters are exactly Screen, the
            // settings class and Consumer.
            Constructor<?> screen = Class.forName(CUSTOMIZE)
                    .getConstructor(Screen.class, settings, Consumer.class);
            // settings edited on the screen are discarded
            Consumer<Object> ignore = updated -> { };
            // The current screen becomes the new screen's parent, so closing it can lead back to
            // where the user was.
            client.setScreen((Screen) screen.newInstance(client.screen, defaults, ignore));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Vast Terrain is not in this game, or its Customize screen changed", e);
        }
    }
}
