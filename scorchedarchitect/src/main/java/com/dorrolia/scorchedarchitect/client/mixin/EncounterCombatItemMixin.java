/*
 * Passes several ItemStack operations through EncounterCombatItemView and EncounterGearRules.
 * Durability loss can be cancelled, and copy, getItem and getEnchantments can be replaced by
 * substitute views. Use, release and use-tick calls made by players run inside
 * EncounterCombatItemView.run, which receives the original call as a callback. One extra rule
 * stops a player from using an item that EndgameGear.avaritia accepts and whose item is a
 * TridentItem, while encounter gear rules are active for that player.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;
import com.dorrolia.scorchedarchitect.combat.EncounterCombatItemView;
import com.dorrolia.scorchedarchitect.combat.EncounterGearRules;
import com.dorrolia.scorchedarchitect.combat.EndgameGear;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class EncounterCombatItemMixin {

    /**
     * Three hurtAndBreak overloads are matched by descriptor; require = 0 lets any that do not
     * match be skipped without failing the mixin, and in each of them the first int argument is
     * the damage amount.
     */
    @Inject(method = {
            "hurtAndBreak(ILnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;)V",
            "hurtAndBreak(ILnet/minecraft/server/level/ServerLevel;Lnet/minecraft/server/level/ServerPlayer;Ljava/util/function/Consumer;)V",
            "hurtAndBreak(ILnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;Ljava/util/function/Consumer;)V"
    }, at = @At("HEAD"), cancellable = true, require = 0)
    private void architect$encounterDurability(CallbackInfo info, @Local(argsOnly = true, ordinal = 0) int amount) {
        // When wear returns true, vanilla durability loss is skipped entirely for this call; false
        // lets it proceed unchanged.
        if (EncounterCombatItemView.wear((ItemStack) (Object) this, amount)) info.cancel();
    }

    @Inject(method = "copy", at = @At("RETURN"), cancellable = true)
    private void architect$boundedProjectileWeapon(CallbackInfoReturnable<ItemStack> info) {
        // A null from copyView keeps the ordinary copy vanilla produced.
        ItemStack copy = EncounterCombatItemView.copyView((ItemStack) (Object) this);
        if (copy != null) info.setReturnValue(copy);
    }

    @Inject(method = "getItem", at = @At("RETURN"), cancellable = true)
    private void architect$vanillaItem(CallbackInfoReturnable<Item> info) {
        // Unlike copy, the item result is always replaced with whatever
        // EncounterCombatItemView.item returns, given the vanilla item as a fallback.
        info.setReturnValue(EncounterCombatItemView.item((ItemStack) (Object) this, info.getReturnValue()));
    }

    @WrapMethod(method = "use")
    private InteractionResult architect$vanillaUse(Level level, Player player, InteractionHand hand, Operation<InteractionResult> use) {
        // The Object cast lets the instanceof test compile against the Item value; a match returns
        // PASS without running the original use or the run wrapper.
        if (EncounterGearRules.active(player) && EndgameGear.avaritia((ItemStack) (Object) this)
                && (Object) ((ItemStack) (Object) this).getItem() instanceof TridentItem)
            return InteractionResult.PASS;
        // Every other use goes through run, and its return value becomes the InteractionResult.
        return EncounterCombatItemView.run(player, (ItemStack) (Object) this, () -> use.call(level, player, hand));
    }

    @WrapMethod(method = "releaseUsing")
    private void architect$vanillaRelease(Level level, LivingEntity entity, int left, Operation<Void> release) {
        // Only players pass through the view; any other LivingEntity calls the original
        // releaseUsing directly, with the remaining use ticks unchanged.
        if (entity instanceof Player player)
            EncounterCombatItemView.run(player, (ItemStack) (Object) this, () -> { release.call(level, entity, left); return null; });
        else release.call(level, entity, left);
    }

    @WrapMethod(method = "onUseTick")
    private void architect$vanillaDraw(Level level, LivingEntity entity, int left, Operation<Void> draw) {
        // Same split as release: players' use ticks run inside the view, and other entities tick
        // normally.
        if (entity instanceof Player player)
            EncounterCombatItemView.run(player, (ItemStack) (Object) this, () -> { draw.call(level, entity, left); return null; });
        else draw.call(level, entity, left);
    }

    @Inject(method = "getEnchantments", at = @At("RETURN"), cancellable = true)
    private void architect$boundedEnchantments(CallbackInfoReturnable<ItemEnchantments> info) {
        // Enchantments are read from the substitute stack that enchantmentView returns; null keeps
        // this stack's own enchantments.
        ItemStack view = EncounterCombatItemView.enchantmentView((ItemStack) (Object) this);
        if (view != null) info.setReturnValue(view.getEnchantments());
    }
}
