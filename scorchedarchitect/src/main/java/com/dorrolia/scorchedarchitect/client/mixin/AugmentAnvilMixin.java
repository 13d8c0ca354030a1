package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import java.util.HashSet;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * An anvil cannot create or move Architect runes. Run the result pipeline first, then deny
 * the result if its runes differ from those of the left input.
 */
@Mixin(AnvilMenu.class)
public abstract class AugmentAnvilMixin {
    @Inject(method = "createResult", at = @At("RETURN"))
    private void architectAlchemyOnly(CallbackInfo ci) {
        AnvilMenu menu = (AnvilMenu) (Object) this;
        // Slot 2 is the anvil output and slot 0 the left input.
        ItemStack out = menu.getSlot(2).getItem();
        // An empty output has nothing to deny.
        if (out.isEmpty()) return;
        // Compared as sets, so order and duplicates are ignored. Any rune added, removed or
        // swapped empties the output.
        HashSet<AugmentCatalog.Rune> before = new HashSet<>(AugmentEnchantments.runes(menu.getSlot(0).getItem()));
        HashSet<AugmentCatalog.Rune> after = new HashSet<>(AugmentEnchantments.runes(out));
        if (!before.equals(after)) menu.getSlot(2).set(ItemStack.EMPTY);
    }
}
