/*
 * Routes a player's projectile lookup and melee attack through EncounterCombatItemView. The
 * ammunition vanilla found is handed over with the player and weapon, and whatever comes back
 * replaces it. The whole vanilla attack runs inside runAttack, with the main-hand item, as a
 * callback that runAttack decides how to invoke.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dorrolia.scorchedarchitect.combat.EncounterCombatItemView;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class EncounterCombatAttackMixin {

    @Inject(method = "getProjectile", at = @At("RETURN"), cancellable = true)
    private void architect$suppliedAmmunition(ItemStack weapon, CallbackInfoReturnable<ItemStack> info) {
        // The return value is always replaced, including when vanilla found no ammunition.
        info.setReturnValue(EncounterCombatItemView.projectile(
                (Player) (Object) this, weapon, info.getReturnValue()));
    }

    @WrapMethod(method = "attack")
    private void architect$vanillaAttack(Entity target, Operation<Void> attack) {
        Player player = (Player) (Object) this;
        // The original attack runs only if runAttack invokes the callback; the lambda returns null
        // because the wrapped method is void.
        EncounterCombatItemView.runAttack(player, player.getMainHandItem(),
                () -> { attack.call(target); return null; });
    }
}
