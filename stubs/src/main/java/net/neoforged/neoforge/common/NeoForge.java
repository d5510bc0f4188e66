/*
 * Stand-in for NeoForge's NeoForge class, which can't be had here (plain; see README).
 */
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {

    /** The game's event bus: a real bus, on which the host posts game events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
