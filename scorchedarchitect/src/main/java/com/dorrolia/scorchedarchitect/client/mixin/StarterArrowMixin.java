package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.StarterArts;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the starter art's arrow-entity details: a minimum pierce level and a hook for hits that deal damage.
 */
@Mixin(AbstractArrow.class)
public abstract class StarterArrowMixin {
    /**
     * Written at the head of onHitEntity and read at its return. Non-living targets store 0, and
     * the return hook checks for a living entity before comparing.
     */
    @Unique
    private float architectBefore;

    /** Guarantees a pierce level of at least one for arrows of art 3. */
    @Inject(method = "getPierceLevel", at = @At("RETURN"), cancellable = true)
    private void architectPierce(CallbackInfoReturnable<Byte> result) {
        // Raises only levels below one. Arrows of art 3 that already pierce keep their own level.
        if (StarterArts.arrowArt((AbstractArrow) (Object) this) == 3 && result.getReturnValue() < 1) {
            result.setReturnValue((byte) 1);
        }
    }

    /** Records the target's health plus absorption before the hit is processed. */
    @Inject(method = "onHitEntity", at = @At("HEAD"))
    private void architectBeforeHit(EntityHitResult hit, CallbackInfo ci) {
        // Absorption is included so a hit that only strips absorption hearts still counts as
        // damage.
        architectBefore = hit.getEntity() instanceof LivingEntity e
                ? e.getHealth() + e.getAbsorptionAmount() : 0.0F;
    }

    /**
     * Notifies the starter art when the hit actually lowered the target's health plus absorption.
     */
    @Inject(method = "onHitEntity", at = @At("RETURN"))
    private void architectAfterHit(EntityHitResult hit, CallbackInfo ci) {
        // Strict less-than means zero-damage hits, fully blocked hits and hits that leave health
        // unchanged never notify.
        if (hit.getEntity() instanceof LivingEntity e
                && e.getHealth() + e.getAbsorptionAmount() < architectBefore) {
            StarterArts.hit((AbstractArrow) (Object) this, e);
        }
    }

}
