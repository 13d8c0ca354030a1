/*
 * Lets ArenaSurvival block mob effects on server players. Before an instant effect applies, or
 * before an effect ticks, the effect is wrapped as a registry holder and checked with
 * ArenaSurvival.suppresses. A positive answer cancels the instant application or ends the tick
 * early. Non-player targets are never affected. HealOrHarmMobEffect is targeted too because its
 * own overrides would not pass through the base-class hooks.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.ArenaSurvival;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MobEffect.class, targets = "net.minecraft.world.effect.HealOrHarmMobEffect")
public abstract class ArenaPotionMixin {
    @Inject(method = "applyInstantaneousEffect", at = @At("HEAD"), cancellable = true)
    private void architect$instant(ServerLevel level, Entity source, Entity owner,
            LivingEntity target, int amplifier, double strength, CallbackInfo ci) {
        if (target instanceof ServerPlayer player && ArenaSurvival.suppresses(player,
                BuiltInRegistries.MOB_EFFECT.wrapAsHolder((MobEffect) (Object) this))) ci.cancel();
    }

    @Inject(method = "applyEffectTick", at = @At("HEAD"), cancellable = true)
    private void architect$effect(ServerLevel level, LivingEntity target, int amplifier,
            CallbackInfoReturnable<Boolean> ci) {
        if (target instanceof ServerPlayer player && ArenaSurvival.suppresses(player,
                BuiltInRegistries.MOB_EFFECT.wrapAsHolder((MobEffect) (Object) this))) ci.setReturnValue(true);
    }
}
