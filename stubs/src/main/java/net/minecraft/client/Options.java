/*
 * Stand-in for Minecraft's Options, which can't be had here (plain; see README): the client's settings,
 * each kept as set, with the game's defaults.
 */
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    public final KeyMapping keyUp = new KeyMapping();

    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Boolean> autoJump = new OptionInstance<>(false);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Double> masterVolume = new OptionInstance<>(1.0);

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Boolean> autoJump() {
        return autoJump;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    /** The volume of {@code source}: one volume for every source here. */
    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return masterVolume;
    }

    /** The render distance in chunks that applies: the set one. */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
