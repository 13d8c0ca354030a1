// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener, written from the mod's callers.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
