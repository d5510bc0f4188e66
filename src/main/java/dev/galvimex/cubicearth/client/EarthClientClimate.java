/*
 * Installs the client-side check into EarthClimate, so code on the client thread sees the climate
 * as active whenever the loaded level is an Earth world.
 */
package dev.galvimex.cubicearth.client;

import dev.galvimex.cubicearth.EarthClimate;

import net.minecraft.client.Minecraft;

/**
 * Client-side climate check: the client's own level counts as Earth when asked
 * from the client thread.
 */
public final class EarthClientClimate {

    private EarthClientClimate() {
    }

    public static void init() {
        EarthClimate.clientCheck = () -> {
            Minecraft client = Minecraft.getInstance();
            // With no client, no level, or a call from another thread, the check answers false.
            return client != null && client.level != null && client.isSameThread()
                    && EarthClimate.isEarth(client.level);
        };
    }
}
