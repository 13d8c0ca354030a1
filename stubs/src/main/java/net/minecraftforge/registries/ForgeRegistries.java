// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries, written from the mod's callers.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;

/** Forge's registries, each a view of the game's built-in registry of the same kind. */
public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = view(BuiltInRegistries.ITEM);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = view(BuiltInRegistries.MOB_EFFECT);

    private ForgeRegistries() {
    }

    private static <V> IForgeRegistry<V> view(Registry<V> registry) {
        return new IForgeRegistry<>() {
            @Override
            public V getValue(ResourceLocation key) {
                return registry.getValue(key instanceof Identifier id ? id
                        : Identifier.fromNamespaceAndPath(key.getNamespace(), key.getPath()));
            }

            @Override
            public ResourceLocation getKey(V value) {
                return registry.getKey(value);
            }

            @Override
            public Collection<V> getValues() {
                Collection<V> values = new ArrayList<>();
                registry.forEach(values::add);
                return values;
            }

            @Override
            public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
                return registry.entrySet();
            }
        };
    }
}
