// Stand-in for Minecraft's net.minecraft.client.resources.model.ResolvableModel, written from the mod's callers.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    interface Resolver {
        void markDependency(Identifier id);
    }
}
