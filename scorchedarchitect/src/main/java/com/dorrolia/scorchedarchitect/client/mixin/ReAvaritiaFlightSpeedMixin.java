/*
 * Wraps the boots state change that Re-Avaritia's ability handler runs for each player, so its
 * flight boost can be held back. Whether to suppress the boost is decided and the player's motion
 * is captured before the original call. Afterwards, even if the call throws, the captured motion
 * is put back when suppression applies, and the encounter speed state is settled.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.dorrolia.scorchedarchitect.combat.EncounterFlightSpeed;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets Re-Avaritia's boots state change run intact, then restores the player's prior motion
 * when the boost is suppressed.
 */
@Pseudo
@Mixin(targets = "committee.nova.mods.avaritia.init.handler.AbilityHandler", remap = false)
public abstract class ReAvaritiaFlightSpeedMixin {

    /**
     * require = 0 lets the game load without error when this call site is absent, leaving the
     * wrapper inert.
     */
    @WrapOperation(
            method = "updateAbilities",
            at = @At(value = "INVOKE",
                    target = "Lcommittee/nova/mods/avaritia/init/handler/AbilityHandler;"
                            + "handleBootsStateChange(Lnet/minecraft/world/entity/player/Player;Ljava/lang/String;Z)V"),
            remap = false,
            require = 0)
    private static void architect$normalFlight(Player player, String boots, boolean enabled,
                                                Operation<Void> original) {
        // Decided before the original runs, so the state change itself cannot affect whether
        // motion is restored.
        boolean limited = EncounterFlightSpeed.suppressBoost(player);
        Vec3 before = player.getDeltaMovement();
        try {
            original.call(player, boots, enabled);
        } finally {
            if (limited) {
                player.setDeltaMovement(before);
            }
            // Runs on every path, suppressed or not and even after an exception.
            EncounterFlightSpeed.settle(player);
        }
    }

}
