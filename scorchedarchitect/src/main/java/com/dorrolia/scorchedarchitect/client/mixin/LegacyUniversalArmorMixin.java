/*
 * Adjusts two handlers of avaritia.handler.AdvancedHandler. The removeEffect call inside chest is
 * redirected so that ArenaSurvival can keep chosen effects on players. After abilities returns,
 * TrialFlight.settleArmorFlight runs for the player being updated. Both hooks are optional,
 * because the target is @Pseudo.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.ArenaSurvival;
import com.dorrolia.scorchedarchitect.combat.TrialFlight;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "avaritia.handler.AdvancedHandler", remap = false)
public abstract class LegacyUniversalArmorMixin {
    @Redirect(method = "chest",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/entity/LivingEntity;removeEffect(Lnet/minecraft/world/effect/MobEffect;)Z",
                       remap = true),
              remap = false)
    private static boolean architectKeepEffect(LivingEntity actor, MobEffect effect) {
        // If preserveArmorEffect returns true, the removal is skipped and false is returned, as if
        // nothing had been removed. Otherwise m_21195_ runs and its result is passed through.
        // Non-players always take the original call.
        return !(actor instanceof Player player && ArenaSurvival.preserveArmorEffect(player, effect)) && actor.m_21195_(effect);
    }

    @Inject(method = "abilities",
            at = @At("RETURN"),
            remap = false)
    private static void architectGrounding(LivingEvent.LivingUpdateEvent e, CallbackInfo ci) {
        // This runs at each return of abilities, so settleArmorFlight sees the player after the
        // handler has finished for this event.
        if (e.getEntityLiving() instanceof Player p) TrialFlight.settleArmorFlight(p);
    }
}
