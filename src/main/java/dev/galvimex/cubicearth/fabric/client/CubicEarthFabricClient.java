/*
 * Sets up EarthClientClimate and, only when the self-test system property yields one, hooks a
 * self-test into client ticks and world rendering.
 */
package dev.galvimex.cubicearth.fabric.client;

import dev.galvimex.cubicearth.client.EarthClientClimate;
import dev.galvimex.cubicearth.client.EarthSelfTest;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;

public final class CubicEarthFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        EarthClientClimate.init();
        EarthSelfTest selfTest = EarthSelfTest.fromSystemProperty();
        // With no self-test, no tick or render listener is added.
        if (selfTest != null) {
            ClientTickEvents.END_CLIENT_TICK.register(selfTest::tick);
            // The self-test gets the Minecraft client itself, not the render context, at the end
            // of each world render.
            WorldRenderEvents.END.register(context -> selfTest.frame(Minecraft.getInstance()));
        }
    }
}
