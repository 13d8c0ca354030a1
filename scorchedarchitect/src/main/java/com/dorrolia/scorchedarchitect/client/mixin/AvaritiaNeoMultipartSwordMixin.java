/*
 * Cuts short onLeftClickEntity in either of two Infinity Sword classes when the target is the
 * Scorched Architect or one of its parts. Other targets keep the sword's own handling. @Pseudo
 * with require = 0 lets loading proceed when neither class nor the method is present.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hits on the Scorched Architect or its parts skip the Infinity Sword's own left-click
 * handling and go through the ordinary attack.
 */
@Pseudo
@Mixin(targets = {
        "net.byAqua3.avaritia.item.ItemInfinitySword",
        "committee.nova.mods.avaritia.common.item.tools.infinity.InfinitySwordItem"
}, remap = false)
public abstract class AvaritiaNeoMultipartSwordMixin {
    @Inject(method = "onLeftClickEntity", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void architect$keepSelectedHand(ItemStack stack, Player player, Entity target,
            CallbackInfoReturnable<Boolean> result) {
        if (target instanceof ScorchedArchitectPart || target instanceof ScorchedArchitectEntity) {
            // Under this hook's usual contract, false lets the ordinary player attack continue
            // rather than being replaced by the sword's handling.
            result.setReturnValue(false);
        }
    }
}
