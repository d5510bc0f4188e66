/*
 * Stand-in for NeoForge's IModBusEvent, which can't be had here (plain; see README).
 */
package net.neoforged.fml.event;

/**
 * Marks the events posted on a mod's own bus. A host builds that bus as the loader does, with
 * {@code BusBuilder.builder().markerType(IModBusEvent.class).build()}, which accepts only these.
 */
public interface IModBusEvent {
}
