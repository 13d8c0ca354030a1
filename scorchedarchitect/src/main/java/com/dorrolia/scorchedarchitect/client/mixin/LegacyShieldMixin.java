/*
 * Replaces the result of LivingEntity.isDamageSourceBlocked for EncounterShield.Source damage with
 * its own facing test. Every other damage source returns early and gets the vanilla check.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterShield;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Encounter damage is blocked only when shieldable and the blocking entity faces its origin. */
@Mixin(LivingEntity.class)
public abstract class LegacyShieldMixin {
    @Inject(method = "isDamageSourceBlocked", at = @At("HEAD"), cancellable = true)
    private void architect$nativeShield(DamageSource damage,
                                        CallbackInfoReturnable<Boolean> result) {
        // Past this point a return value is always set, so the vanilla blocking logic never runs
        // for encounter damage. A null origin, a source that is not shieldable, or a false
        // m_21254_ yields false.
        if (!(damage instanceof EncounterShield.Source s)) return;
        LivingEntity actor = (LivingEntity) (Object) this;
        boolean blocked = false;
        Vec3 origin = s.m_7270_();
        if (s.shieldable() && actor.m_21254_() && origin != null) {
            Vec3 toward = actor.m_20182_().m_82546_(origin).m_82541_();
            // The vertical part is dropped after normalizing, so only horizontal direction counts.
            // A result of exactly zero from m_82526_ does not count as blocked, because the test
            // is strictly less than zero.
            toward = new Vec3(toward.f_82479_, 0.0D, toward.f_82481_);
            blocked = toward.m_82526_(actor.m_20252_(1.0F)) < 0.0D;
        }
        result.setReturnValue(blocked);
    }
}
