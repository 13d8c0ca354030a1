// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.multipart.MultiPart, written from the mod's callers.
package net.minecraft.client.renderer.block.model.multipart;

import java.util.List;

/** A multipart block model: its selectors. */
public class MultiPart {
    private final List<Selector> selectors;

    public MultiPart(List<Selector> selectors) { this.selectors = selectors; }

    public List<Selector> selectors() { return selectors; }
}
