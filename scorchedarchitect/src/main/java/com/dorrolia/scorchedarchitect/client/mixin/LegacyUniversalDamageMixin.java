package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterShield;
import com.dorrolia.scorchedarchitect.combat.EndgameGear;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skip Universal Armor's handling for encounter damage and for endgame weapon hits on the Architect. */
@Pseudo
@Mixin(targets = "avaritia.handler.AdvancedHandler", remap = false)
public abstract class LegacyUniversalDamageMixin {
    /**
     * Cancelling at HEAD skips the whole attack handler for encounter-source hits on server
     * players. Other entities and sources run it as usual.
     */
    @Inject(method = "attacked", at = @At("HEAD"), cancellable = true, remap = false)
    private static void architectAttack(LivingAttackEvent e, CallbackInfo ci) {
        // Creative and spectator players are left to Universal Armor.
        if (e.getSource() instanceof EncounterShield.Source
                && e.getEntityLiving() instanceof ServerPlayer p && !p.m_7500_() && !p.m_5833_()) {
            ci.cancel();
        }
    }

    /**
     * The Architect check runs first and returns, so an endgame weapon hit never reaches the
     * player check.
     */
    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true, remap = false)
    private static void architectDamage(LivingHurtEvent e, CallbackInfo ci) {
        if (e.getEntityLiving() instanceof ScorchedArchitectEntity
                && EndgameGear.weapon(e.getSource())) {
            // Endgame weapon damage on the Architect is left untouched.
            ci.cancel();
            return;
        }
        // Non-server players and other damage sources still pass through the hurt handler.
        if (e.getSource() instanceof EncounterShield.Source
                && e.getEntityLiving() instanceof ServerPlayer p && !p.m_7500_() && !p.m_5833_()) {
            // Encounter damage on survival players is left untouched.
            ci.cancel();
        }
    }
}
