// Stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries, written from the mod's callers.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

import com.mojang.serialization.MapCodec;

/** The registries NeoForge adds to the game's. */
public final class NeoForgeRegistries {
    public static final Registry<EntityDataSerializer<?>> ENTITY_DATA_SERIALIZERS = make(Keys.ENTITY_DATA_SERIALIZERS);
    public static final Registry<MapCodec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
            make(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);

    private NeoForgeRegistries() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> make(ResourceKey<Registry<T>> key) {
        // A plain MappedRegistry is added to the root registry when this class loads. NeoForge
        // builds these registries with a RegistryBuilder, with syncing, and adds them during its
        // own registry setup.
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        ((Registry) BuiltInRegistries.REGISTRY).register(
                ResourceKey.create((ResourceKey) BuiltInRegistries.REGISTRY.key(), key.identifier()), registry);
        return registry;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<EntityDataSerializer<?>>> ENTITY_DATA_SERIALIZERS =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "entity_data_serializers"));
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "global_loot_modifier_serializers"));

        private Keys() {
        }
    }
}
