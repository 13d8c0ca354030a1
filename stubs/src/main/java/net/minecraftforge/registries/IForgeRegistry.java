// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry, written from the mod's callers.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Forge's view of one registry. */
public interface IForgeRegistry<V> {
    /** The value with this id, or the registry's default (air for items) or null when it has none. */
    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);

    Collection<V> getValues();

    Set<Map.Entry<ResourceKey<V>, V>> getEntries();
}
