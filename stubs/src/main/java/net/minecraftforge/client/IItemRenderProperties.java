// Stand-in for Forge's net.minecraftforge.client.IItemRenderProperties, written from the mod's callers.
package net.minecraftforge.client;

/** Forge 1.17's client-side item render hooks; an implementation adds the hooks it overrides. */
public interface IItemRenderProperties {
}
