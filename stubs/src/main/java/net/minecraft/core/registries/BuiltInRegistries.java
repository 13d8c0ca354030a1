// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries, written from the mod's callers.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The host's own registries; they hold what the game and the mod register. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Registry<?>> REGISTRY =
        new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));

    /**
     * Each registry here is a plain MappedRegistry, whereas Minecraft makes blocks and items
     * defaulted registries with air as their default, and entity types one with pig.
     */
    public static final Registry<Block> BLOCK = make(Registries.BLOCK);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = make(Registries.ITEM);
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU);
    public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.world.item.alchemy.Potion> POTION = make(Registries.POTION);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT);
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = make(Registries.CHUNK_GENERATOR);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB);
    public static final Registry<TicketType> TICKET_TYPE = make(Registries.TICKET_TYPE);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> make(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> reg = new MappedRegistry<>(key);
        ((Registry) REGISTRY).register(ResourceKey.create((ResourceKey) REGISTRY.key(), key.identifier()), reg);
        return reg;
    }
}
