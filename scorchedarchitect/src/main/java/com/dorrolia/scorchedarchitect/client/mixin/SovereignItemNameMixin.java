/*
 * Changes how item stacks look in two ways. Stacks with sovereign attunement or any augment rune
 * have their hover name passed through SovereignAttunement.glowing. Enchanted books that carry
 * runes lose the enchantment glint.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;
import com.dorrolia.scorchedarchitect.item.SovereignAttunement;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class SovereignItemNameMixin {

    /**
     * Injected at return, so it restyles whatever name was produced, custom names included.
     */
    @Inject(method = "getHoverName", at = @At("RETURN"), cancellable = true)
    private void scorched$attunedName(CallbackInfoReturnable<Component> callback) {
        if (SovereignAttunement.has((ItemStack) (Object) this)
                || !AugmentEnchantments.runes((ItemStack) (Object) this).isEmpty()) {
            callback.setReturnValue(SovereignAttunement.glowing(callback.getReturnValue()));
        }
    }

    @Inject(method = "hasFoil", at = @At("HEAD"), cancellable = true)
    private void scorched$paintedAugmentCover(CallbackInfoReturnable<Boolean> callback) {
        ItemStack stack = (ItemStack) (Object) this;
        // Only enchanted books are affected; other rune-bearing items keep their usual foil
        // behaviour.
        if (stack.is(Items.ENCHANTED_BOOK) && !AugmentEnchantments.runes(stack).isEmpty()) {
            callback.setReturnValue(false);
        }
    }
}
