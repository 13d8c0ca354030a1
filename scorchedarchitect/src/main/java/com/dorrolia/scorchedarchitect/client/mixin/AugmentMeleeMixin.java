/*
 * Feeds AugmentCombat from two Player hooks. Every attack call first notifies beginMelee with the
 * attacker. getAttackStrengthScale returns full strength, 1.0, whenever AugmentCombat.classicSword
 * accepts the main-hand item.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.AugmentCombat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class AugmentMeleeMixin {
    @Inject(method = "attack", at = @At("HEAD"))
    private void architectSwing(Entity target, CallbackInfo ci) {
        // Because this runs at HEAD, it fires before any of attack's own checks, even for attacks
        // that vanilla then abandons.
        AugmentCombat.beginMelee((Player) (Object) this);
    }

    @Inject(method = "getAttackStrengthScale", at = @At("HEAD"), cancellable = true)
    private void architectClassicStrength(float partial, CallbackInfoReturnable<Float> cir) {
        // Cancelling here skips vanilla's cooldown-based scale entirely for such swords.
        if (AugmentCombat.classicSword(((Player) (Object) this).getMainHandItem())) cir.setReturnValue(1.0F);
    }
}
