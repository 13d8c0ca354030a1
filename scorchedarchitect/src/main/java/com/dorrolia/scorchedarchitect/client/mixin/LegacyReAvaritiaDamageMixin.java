/*
 * Stops two external InfinityHandler event listeners from running for damage from an
 * EncounterShield.Source hitting a server player whose m_7500_ and m_5833_ checks are both false.
 * The attack-stage and hurt-stage listeners are cancelled at HEAD by the same test. Other sources,
 * entities and players reach the handler unchanged.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterShield;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "committee.nova.mods.avaritia.init.handler.InfinityHandler", remap = false)
public abstract class LegacyReAvaritiaDamageMixin {
    @Inject(method = "onAttacked", at = @At("HEAD"), cancellable = true, remap = false)
    private static void architectAttack(LivingAttackEvent e, CallbackInfo ci) {
        // Cancelling at HEAD skips this listener's whole body, but the Forge event itself is not
        // cancelled, so other listeners still receive it.
        if (e.getSource() instanceof EncounterShield.Source && e.getEntity() instanceof ServerPlayer p
                && !p.m_7500_() && !p.m_5833_()) ci.cancel();
    }
    /**
     * Uses the same condition as onAttacked. Keep the two in step so both stages treat the same
     * damage alike.
     */
    @Inject(method = "onGetHurt", at = @At("HEAD"), cancellable = true, remap = false)
    private static void architectDamage(LivingHurtEvent e, CallbackInfo ci) {
        if (e.getSource() instanceof EncounterShield.Source && e.getEntity() instanceof ServerPlayer p
                && !p.m_7500_() && !p.m_5833_()) ci.cancel();
    }
}
