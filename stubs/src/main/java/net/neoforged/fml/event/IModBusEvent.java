// Stand-in for FML's net.neoforged.fml.event.IModBusEvent, written from the mod's callers.
package net.neoforged.fml.event;

/** Marker for events posted on a mod's own bus rather than on NeoForge.EVENT_BUS. */
public interface IModBusEvent {
}
