// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks, written from the mod's callers.
package net.neoforged.neoforge.common;

import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** The game's calls into the event bus around damage, healing, death and drops, and the global loot modifiers. */
public final class CommonHooks {
    /** The global loot modifiers the server's data loaded (data/neoforge/loot_modifiers/global_loot_modifiers.json). */
    private static java.util.List<net.neoforged.neoforge.common.loot.IGlobalLootModifier> lootModifiers = java.util.List.of();

    private CommonHooks() {
    }

    public static void setLootModifiers(java.util.List<net.neoforged.neoforge.common.loot.IGlobalLootModifier> modifiers) {
        lootModifiers = java.util.List.copyOf(modifiers);
    }

    /** Runs every global loot modifier, in load order, on a table's rolled loot. */
    public static it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.world.item.ItemStack> modifyLoot(
            it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.world.item.ItemStack> loot,
            net.minecraft.world.level.storage.loot.LootContext context) {
        for (var modifier : lootModifiers) loot = modifier.apply(loot, context);
        return loot;
    }

    /** Returns true when a listener cancelled the hit. */
    public static boolean onEntityIncomingDamage(LivingEntity entity, DamageContainer container) {
        return NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, container)).isCanceled();
    }

    /** Returns the damage to take from health after the listeners changed it. */
    public static float onLivingDamagePre(LivingEntity entity, DamageContainer container) {
        return NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, container)).getNewDamage();
    }

    public static void onLivingDamagePost(LivingEntity entity, DamageContainer container) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, container));
    }

    /** Returns true when a listener cancelled the death. */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    /** Returns true when a listener cancelled the drops. */
    public static boolean onLivingDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, boolean recentlyHit) {
        return NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity, source, drops, recentlyHit)).isCanceled();
    }

    /** Returns the amount to heal, or 0 when a listener cancelled the heal. */
    public static float onLivingHeal(LivingEntity entity, float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(entity, amount));
        return event.isCanceled() ? 0 : event.getAmount();
    }
}
