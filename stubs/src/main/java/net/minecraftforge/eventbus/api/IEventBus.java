// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus, written from the mod's callers.
package net.minecraftforge.eventbus.api;

import net.neoforged.bus.api.Event;

/** Forge's game bus: register listener classes or objects, and post events. */
public interface IEventBus {
    /** Subscribes the static (for a Class) or instance @SubscribeEvent methods of the target. */
    void register(Object target);

    void unregister(Object target);

    /** Posts the event; true when it ends up cancelled. */
    boolean post(Event event);
}
