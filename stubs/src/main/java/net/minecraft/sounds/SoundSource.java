/*
 * Stand-in for Minecraft's SoundSource, which can't be had here (plain; see README): the sound
 * categories the options have a volume for (sound is inert here).
 */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER
}
