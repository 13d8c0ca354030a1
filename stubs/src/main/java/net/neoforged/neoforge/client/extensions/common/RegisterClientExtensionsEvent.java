// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent, written from the mod's callers.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Keeps the client extensions by item. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> items = new LinkedHashMap<>();

    public RegisterClientExtensionsEvent() {}

    private static final Map<Item, IClientItemExtensions> ALL = new java.util.concurrent.ConcurrentHashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        // Registering an item a second time silently replaces its earlier extensions here, whereas
        // NeoForge throws on duplicate client extension registrations.
        for (Item item : items) { this.items.put(item, extensions); ALL.put(item, extensions); }
    }

    /** The extensions registered for an item, or the defaults. */
    static IClientItemExtensions registered(Item item) { return ALL.getOrDefault(item, IClientItemExtensions.DEFAULT); }
    public Map<Item, IClientItemExtensions> items() { return Collections.unmodifiableMap(items); }
    public IClientItemExtensions of(Item item) { return items.getOrDefault(item, IClientItemExtensions.DEFAULT); }
}
