/*
 * Lets EncounterShield.Source damage sources adjust LivingEntity damage handling at four points.
 * These are the armor-wear amount, the final result of item blocking, a call before armor
 * absorption, and the damage left after magic absorption. Other sources pass through unchanged,
 * except that EncounterShield.beforeArmor is called for every source.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterShield;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(LivingEntity.class)
public abstract class EncounterDamageLimitMixin {

    @ModifyArgs(method = "getDamageAfterArmorAbsorb",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;hurtArmor(Lnet/minecraft/world/damagesource/DamageSource;F)V"))
    private void architect$normalizeEquipmentWear(Args args) {
        // Argument 0 of hurtArmor is the DamageSource and argument 1 the float wear amount; only
        // the amount is rewritten, and the call itself still happens.
        if (args.get(0) instanceof EncounterShield.Source source)
            args.set(1, source.equipmentWear((LivingEntity) (Object) this, (float) args.get(1)));
    }

    @Inject(method = "applyItemBlocking", at = @At("RETURN"))
    private void architect$resolvedShieldBlock(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Float> info) {
        // The source is told the value applyItemBlocking returned; that return value itself is not
        // changed.
        if (source instanceof EncounterShield.Source encounter)
            encounter.resolvedBlock(info.getReturnValueF());
    }

    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("HEAD"))
    private void architect$fractureAfterBlocking(DamageSource source, float amount, CallbackInfoReturnable<Float> info) {
        // Runs at HEAD, before armor reduces the amount, and is called for every damage source
        // rather than only encounter ones.
        EncounterShield.beforeArmor((LivingEntity) (Object) this, source, amount);
    }

    @Inject(method = "getDamageAfterMagicAbsorb", at = @At("RETURN"), cancellable = true)
    private void architect$ordinaryHitCeiling(DamageSource source, float amount, CallbackInfoReturnable<Float> info) {
        // The damage left after magic absorption is replaced by the source's capped value;
        // non-encounter sources keep the vanilla result.
        if (source instanceof EncounterShield.Source hit)
            info.setReturnValue(hit.capBeforeAbsorption((LivingEntity) (Object) this, info.getReturnValueF()));
    }
}
