// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority, written from the mod's callers.
package net.minecraftforge.eventbus.api;

/** Listener order, highest first; each maps to the NeoForge bus priority of the same name. */
public enum EventPriority {
    HIGH(net.neoforged.bus.api.EventPriority.HIGH),
    NORMAL(net.neoforged.bus.api.EventPriority.NORMAL),
    LOWEST(net.neoforged.bus.api.EventPriority.LOWEST);

    private final net.neoforged.bus.api.EventPriority neo;

    EventPriority(net.neoforged.bus.api.EventPriority neo) {
        this.neo = neo;
    }

    public net.neoforged.bus.api.EventPriority neo() {
        return neo;
    }
}
