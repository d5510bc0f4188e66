/*
 * Stand-in for Minecraft's Minecraft (the game client), which can't be had here (plain; see README).
 * One client object: a host sets its level, player and screen plainly; it runs no game loop, draws
 * nothing and opens no worlds.
 */
package net.minecraft.client;

import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The level and player of the joined world, and the open screen; null when there is none. */
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final File gameDirectory = new File(".");
    /** The singleplayer server of the joined world, if any. */
    @Nullable
    public IntegratedServer singleplayerServer;

    /** The client thread: the one that made the client. */
    private final Thread thread = Thread.currentThread();
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final RenderTarget mainRenderTarget = new RenderTarget();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Makes {@code screen} the open screen (null closes it). */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
    }

    /** Frames drawn in the last second: none here. */
    public int getFps() {
        return 0;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    /** Asks the game to quit: nothing runs here, so nothing stops. */
    public void stop() {
    }

    /** The loading overlay showing, if any: none here. */
    @Nullable
    public Object getOverlay() {
        return null;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** The entity the camera follows: the player. */
    @Nullable
    public Entity getCameraEntity() {
        return player;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
