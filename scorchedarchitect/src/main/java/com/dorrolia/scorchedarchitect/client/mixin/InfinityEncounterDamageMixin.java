/*
 * Stops two of Avaritia's infinity handler methods from acting on encounter damage to survival or
 * adventure server players. Each hook cancels its target method at the head when the damage source
 * is an EncounterShield.Source and the victim is a ServerPlayer that is neither creative nor
 * spectator. Any other damage event reaches the handler unchanged, and the events themselves are
 * never cancelled here.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterShield;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "committee.nova.mods.avaritia.init.handler.InfinityHandler", remap = false)
public abstract class InfinityEncounterDamageMixin {
    /**
     * Shared test for both hooks; because only a ServerPlayer matches, other entities and other
     * damage sources always fall through to the handler.
     */
    private static boolean architect$encounterHit(LivingEntity victim, DamageSource source) {
        return source instanceof EncounterShield.Source
                && victim instanceof ServerPlayer p && !p.isCreative() && !p.isSpectator();
    }

    @Inject(method = "onInfiniteHurt", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private static void architect$allowNativeShield(
            LivingIncomingDamageEvent event, CallbackInfo ci) {
        // Only the handler's method body is skipped on incoming damage, so other listeners still
        // see the event.
        if (architect$encounterHit(event.getEntity(), event.getSource()))
            ci.cancel();
    }

    @Inject(method = "onLivingDamage", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private static void architect$allowEncounterDamage(
            LivingDamageEvent.Pre event, CallbackInfo ci) {
        // Same test on the pre-damage event, so the handler cannot change the damage that an
        // encounter source deals.
        if (architect$encounterHit(event.getEntity(), event.getSource()))
            ci.cancel();
    }
}
