// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Keeps the GUI layers in drawing order. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record Entry(Identifier id, GuiLayer layer) {}

    private final List<Entry> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {}

    private int indexOf(Identifier id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id().equals(id)) return i;
        return -1;
    }
    private void checkNew(Identifier id) { if (indexOf(id) >= 0) throw new IllegalArgumentException("Layer already registered: " + id); }

    public void registerBelowAll(Identifier id, GuiLayer layer) { checkNew(id); layers.add(0, new Entry(id, layer)); sync(); }
    public void registerAboveAll(Identifier id, GuiLayer layer) { checkNew(id); layers.add(new Entry(id, layer)); sync(); }

    /** The client's GUI draws the layers in this order. */
    private void sync() { net.minecraft.client.Minecraft.getInstance().gui.setLayers(layers); }
    /**
     * When other is not registered, this stub puts the layer at the bottom (registerAbove puts it
     * at the top) instead of throwing as NeoForge does.
     */
    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        checkNew(id);
        int at = indexOf(other);
        layers.add(at < 0 ? 0 : at, new Entry(id, layer));
        sync();
    }
    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        checkNew(id);
        int at = indexOf(other);
        layers.add(at < 0 ? layers.size() : at + 1, new Entry(id, layer));
        sync();
    }
    public List<Entry> layers() { return Collections.unmodifiableList(layers); }

}
