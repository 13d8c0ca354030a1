/*
 * Cancels a third-party armor's hurt procedure at its head whenever the hurt entity is a server
 * player for whom EncounterGearRules.active holds, so the procedure never runs for that player.
 * Any other entity, and any player outside the encounter, falls through to the procedure
 * unchanged.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterGearRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Avaritia Lite's infinity armor hurt procedure for server players
 * while the encounter gear rules are active.
 */
@Pseudo
@Mixin(targets = "net.bullfighter.avaritia.procedures.InfinityArmorHurtProcedure", remap = false)
public abstract class AvaritiaLiteCombatImmunityMixin {
    /**
     * require = 0 lets loading continue with no error when the target class or method is absent.
     */
    @Inject(method = "onEntityAttacked", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void architect$ordinaryDefense(LivingHurtEvent event, CallbackInfo ci) {
        if (event.getEntity() instanceof ServerPlayer p && EncounterGearRules.active(p)) ci.cancel();
    }
}
