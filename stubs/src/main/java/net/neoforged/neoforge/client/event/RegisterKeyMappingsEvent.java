// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    /**
     * Only listed here; NeoForge adds it to the options' key mappings.
     */
    public void register(KeyMapping mapping) { mappings.add(mapping); }
    public void registerCategory(KeyMapping.Category category) {}
    public List<KeyMapping> mappings() { return Collections.unmodifiableList(mappings); }
}
