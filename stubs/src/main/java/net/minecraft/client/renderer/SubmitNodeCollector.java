// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector, written from the mod's callers.
package net.minecraft.client.renderer;

/** Where renderers hand in what they would draw; order(n) gives the collector for one draw order. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    OrderedSubmitNodeCollector order(int order);
}
