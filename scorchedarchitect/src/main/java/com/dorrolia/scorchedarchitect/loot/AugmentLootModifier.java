/*
 * Global loot modifier that only forwards each loot roll to AugmentDiscovery together with the id
 * of the table being rolled. Its codec carries only the base conditions and priority, and a static
 * block registers that codec as augment_books in the mod's serializer register when the class
 * loads.
 */
package com.dorrolia.scorchedarchitect.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AugmentLootModifier extends LootModifier {
    /**
     * The record holds only the inherited condition and priority fields, so the codec adds no
     * settings of its own.
     */
    public static final MapCodec<AugmentLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance ->
            codecStart(instance).apply(instance, AugmentLootModifier::new));
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "scorchedarchitect");
    static {
        // Registration happens during class initialisation; it is entered through the deferred
        // register.
        TYPES.register("augment_books", () -> CODEC);
    }

    public AugmentLootModifier(Optional<Holder<LootItemCondition>> conditions, int priority) {
        super(conditions, priority);
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // The id string, such as minecraft:gameplay/fishing, is what AugmentDiscovery compares
        // against. The list is changed in place and returned as is.
        AugmentDiscovery.loot(loot, context, context.getQueriedLootTableId().toString());
        return loot;
    }
}
