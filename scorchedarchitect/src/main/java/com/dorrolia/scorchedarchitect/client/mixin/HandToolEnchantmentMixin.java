/*
 * Widens Enchantment.canEnchant so an ArchitectHandItem stack accepts any enchantment
 * HandToolEnchantments approves. The hook runs before the vanilla body and only ever forces true.
 * Other items and rejected enchantments fall through to the normal check.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.ArchitectHandItem;
import com.dorrolia.scorchedarchitect.item.HandToolEnchantments;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Enchantment.class)
public abstract class HandToolEnchantmentMixin {
    @Inject(method = "canEnchant", at = @At("HEAD"), cancellable = true)
    private void hand$toolEnchant(ItemStack item, CallbackInfoReturnable<Boolean> result) {
        // The double cast exposes this mixin as the Enchantment it is merged into, and m_41720_
        // reads the stack's item.
        if (item.m_41720_() instanceof ArchitectHandItem && HandToolEnchantments.accepts((Enchantment)(Object)this)) result.setReturnValue(true);
    }
}
