// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderGuiLayerEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public abstract class RenderGuiLayerEvent extends Event {
    private final GuiGraphicsExtractor graphics;
    private final DeltaTracker partialTick;
    private final Identifier name;
    private final GuiLayer layer;

    protected RenderGuiLayerEvent(GuiGraphicsExtractor graphics, DeltaTracker partialTick, Identifier name, GuiLayer layer) {
        this.graphics = graphics; this.partialTick = partialTick; this.name = name; this.layer = layer;
    }

    public GuiGraphicsExtractor getGuiGraphics() { return graphics; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Identifier getName() { return name; }
    public GuiLayer getLayer() { return layer; }

    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(GuiGraphicsExtractor graphics, DeltaTracker partialTick, Identifier name, GuiLayer layer) { super(graphics, partialTick, name, layer); }
    }
    public static class Post extends RenderGuiLayerEvent {
        public Post(GuiGraphicsExtractor graphics, DeltaTracker partialTick, Identifier name, GuiLayer layer) { super(graphics, partialTick, name, layer); }
    }
}
