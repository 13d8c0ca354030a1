// Stand-in for Minecraft's net.minecraft.tags.TagKey, written from the mod's callers.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Each create call makes a new record, unlike Minecraft, which interns keys; records still compare
 * equal by value.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, net.minecraft.resources.ResourceLocation location) {
        return create(registry, location instanceof Identifier id ? id : Identifier.fromNamespaceAndPath(location.getNamespace(), location.getPath()));
    }

    @Override public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
