/*
 * A single head injection covers three support queries on Enchantment. It can only force a true
 * result and never returns false, so items that vanilla already accepts remain accepted.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.SwiftDraw;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extends the vanilla support checks: quickening fits any non-empty item and swift draw fits items that
 * {@link SwiftDraw#eligible} accepts. Enchantments are recognised by their translation key.
 */
@Mixin(Enchantment.class)
public abstract class SwiftDrawEnchantmentMixin {
    /**
     * require = 1 makes Mixin fail at load if none of the three named methods receives the
     * injection.
     */
    @Inject(
            method = {"canEnchant", "isPrimaryItem", "isSupportedItem"},
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private void architectSwiftBow(ItemStack item, CallbackInfoReturnable<Boolean> result) {
        Enchantment enchantment = (Enchantment) (Object) this;
        // The description must be translatable content. Because && binds tighter than ||, each key
        // is paired with its own item check: quickening needs a non-empty stack, and swift draw
        // needs SwiftDraw.eligible.
        if (enchantment.description().getContents() instanceof TranslatableContents t && (t.getKey()
                .equals("enchantment.scorchedarchitect.quickening") && !item.isEmpty()
                || t.getKey().equals("enchantment.scorchedarchitect.swift_draw") && SwiftDraw.eligible(item)))
            result.setReturnValue(true);
    }

}
