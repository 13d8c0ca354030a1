/*
 * Changes the result of NeoForge's living-death hook: a true result becomes false when
 * SoulFractureService.ownsDeath claims the actor and source, and any other result is left as is.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.SoulFractureService;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.CommonHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommonHooks.class, remap = false)
public abstract class EncounterDeathMixin {

    // Un-cancels the death hook when the soul fracture service claims this death.
    @Inject(method = "onLivingDeath", at = @At("RETURN"), cancellable = true)
    private static void architect$ownedDeath(LivingEntity actor, DamageSource source, CallbackInfoReturnable<Boolean> result) {
        // ownsDeath is consulted only when the hook returned true, so a false result never reaches
        // the service.
        if (result.getReturnValue() && SoulFractureService.ownsDeath(actor, source))
            result.setReturnValue(false);
    }
}
