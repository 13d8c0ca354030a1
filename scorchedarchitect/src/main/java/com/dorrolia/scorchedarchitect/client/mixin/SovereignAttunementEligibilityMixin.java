/*
 * Recognises the enchantment by the translation key of its description, not by a registry entry,
 * and answers both canEnchant and isSupportedItem for it before the vanilla checks run.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the sovereign attunement enchantment apply to any non-empty item; every other
 * enchantment answers unchanged.
 */
@Mixin(Enchantment.class)
public abstract class SovereignAttunementEligibilityMixin {
    @Shadow public abstract Component description();

    @Inject(method = {"canEnchant", "isSupportedItem"}, at = @At("HEAD"), cancellable = true)
    private void architect$anyItem(ItemStack stack, CallbackInfoReturnable<Boolean> callback) {
        // A description that is not translatable, or has any other key, falls through to the
        // normal checks.
        if (description().getContents() instanceof TranslatableContents contents
                && contents.getKey().equals("enchantment.scorchedarchitect.sovereign_attunement")) {
            // Empty stacks answer false; any other stack answers true without consulting the
            // item's own rules.
            callback.setReturnValue(!stack.isEmpty());
        }
    }
}
