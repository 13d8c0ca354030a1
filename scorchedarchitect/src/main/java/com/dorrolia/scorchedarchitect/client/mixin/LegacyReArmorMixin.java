/*
 * Hooks two static methods of an external AbilityHandler class, applied only when that class is
 * present and with its own names unmapped. During chestplate state changes, each removeEffect call
 * is routed through ArenaSurvival.preserveArmorEffect, which can keep the effect. After each
 * updateAbilities pass for a player, TrialFlight.settleArmorFlight runs last.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.ArenaSurvival;
import com.dorrolia.scorchedarchitect.combat.TrialFlight;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "committee.nova.mods.avaritia.init.handler.AbilityHandler", remap = false)
public abstract class LegacyReArmorMixin {
    /**
     * The outer remap=false keeps the handler's method name as written, while remap=true on the
     * target maps the Player.removeEffect descriptor to runtime names.
     */
    @Redirect(method = "handleChestplateStateChange",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;removeEffect(Lnet/minecraft/world/effect/MobEffect;)Z", remap = true), remap = false)
    private static boolean architectKeepEffect(Player actor, MobEffect effect) {
        // When preserveArmorEffect returns true, m_21195_ is never called and false is returned as
        // if nothing was removed. Otherwise the real removal result is passed back.
        return !com.dorrolia.scorchedarchitect.combat.ArenaSurvival.preserveArmorEffect(actor, effect) && actor.m_21195_(effect);
    }

    @Inject(method = "updateAbilities", at = @At("RETURN"), remap = false)
    private static void architectGrounding(LivingEvent.LivingTickEvent e, CallbackInfo ci) {
        // Running at RETURN means the handler's own ability changes are already applied, and
        // non-player entities are ignored.
        if (e.getEntity() instanceof Player p) TrialFlight.settleArmorFlight(p);
    }
}
