/*
 * Defines a netherite-tier sword whose combat behaviour is delegated to AugmentCombat. Melee hits
 * by a server player pass through AugmentCombat.meleeHit before the inherited handling.
 * Right-click use is gated first by AugmentCombat.active and then, only on the server, by
 * swordUse. classicSword decides whether a held use and the block animation start. A translated
 * name replaces the default when AugmentEnchantments reports the stack awakened.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.client.RelicItemVisuals;
import com.dorrolia.scorchedarchitect.combat.AugmentCombat;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class CinderwakeItem extends SwordItem {
    public CinderwakeItem() { super(Tiers.NETHERITE, 6, -2.2F, new Properties()
            .m_41503_(2048).m_41486_().m_41497_(Rarity.EPIC)); }
    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new RelicItemVisuals()); }
    @Override public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity actor) {
        // Only ServerPlayer actors reach meleeHit, so client-side calls and non-player attackers
        // get just the inherited result.
        if (actor instanceof ServerPlayer player) AugmentCombat.meleeHit(player, target, stack);
        return super.m_7579_(stack, target, actor);
    }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        var stack = player.m_21120_(hand);
        if (!AugmentCombat.active(stack)) return InteractionResultHolder.m_19098_(stack);
        // On the client the player is not a ServerPlayer, so this check is skipped there and
        // swordUse runs only on the server.
        if (player instanceof ServerPlayer user && !AugmentCombat.swordUse(user, stack))
            return InteractionResultHolder.m_19098_(stack);
        // Starting the held use needs both classicSword and a false m_6144_; either way the stack
        // then returns m_19096_.
        if (AugmentCombat.classicSword(stack) && !player.m_6144_())
            player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }
    @Override public int m_8105_(ItemStack stack) { return 72_000; }
    @Override public UseAnim m_6164_(ItemStack stack) {
        // BLOCK matches the held use, which is started only for classicSword stacks.
        return AugmentCombat.classicSword(stack) ? UseAnim.BLOCK : UseAnim.NONE; }

    @Override public boolean shouldCauseReequipAnimation(ItemStack oldStack,
            ItemStack newStack, boolean slotChanged) {
        // Data changes on the same item in the same slot return false, so the re-equip animation
        // is not replayed.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }
    @Override public Component m_7626_(ItemStack stack) { return AugmentEnchantments.awakened(stack)
            ? Component.m_237115_("item." + "scorchedarchitect" + ".crownfall")
            : super.m_7626_(stack); }
}
