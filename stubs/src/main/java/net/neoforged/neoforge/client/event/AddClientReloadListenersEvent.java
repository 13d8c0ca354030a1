// Stand-in for NeoForge's net.neoforged.neoforge.client.event.AddClientReloadListenersEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public AddClientReloadListenersEvent() {}

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalArgumentException("Duplicate reload listener " + id);
        net.minecraft.client.Minecraft.getInstance().addReloadListener(id, listener);
    }
    /**
     * Ignored in this stub; NeoForge makes the first listener run before the second.
     */
    public void addDependency(Identifier first, Identifier second) {}
    public Map<Identifier, PreparableReloadListener> listeners() { return Collections.unmodifiableMap(listeners); }
}
