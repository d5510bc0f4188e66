/*
 * Registration runs climate setup first, then optionally wires a self-test object into two client
 * event streams, calling it after every tick and every rendered frame.
 */
package dev.galvimex.cubicearth.neoforge.client;

import dev.galvimex.cubicearth.client.EarthClientClimate;
import dev.galvimex.cubicearth.client.EarthSelfTest;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/** NeoForge client-side event registration: initializes client climate and drives the optional
 *  self-test (see {@code EarthSelfTest}) from client tick/frame events. */
public final class CubicEarthNeoForgeClient {
    private CubicEarthNeoForgeClient() {}

    public static void register() {
        EarthClientClimate.init();
        EarthSelfTest selfCheck = EarthSelfTest.fromSystemProperty();
        // A null result means the self-test is off, so no listeners are added at all.
        if (selfCheck != null) {
            // The client instance is looked up on each event rather than captured once.
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> selfCheck.tick(Minecraft.getInstance()));
            NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Post event) -> selfCheck.frame(Minecraft.getInstance()));
        }
    }
}
