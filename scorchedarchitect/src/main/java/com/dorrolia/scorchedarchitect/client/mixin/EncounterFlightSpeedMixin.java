/*
 * Keeps encounter flight speed and gear rules current for a player. It calls
 * EncounterFlightSpeed.settle and then EncounterGearRules.armorTick at the start and end of
 * aiStep, and again before each getFlyingSpeed read. The two calls run in the same order at all
 * three points, so both run several times per tick.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterFlightSpeed;
import com.dorrolia.scorchedarchitect.combat.EncounterGearRules;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class EncounterFlightSpeedMixin {

    @Inject(method = "aiStep", at = { @At("HEAD"), @At("RETURN") })
    private void architect$flightSpeed(CallbackInfo info) {
        EncounterFlightSpeed.settle((Player) (Object) this);
        EncounterGearRules.armorTick((Player) (Object) this);
    }

    /**
     * Settling at HEAD puts any change settle makes in place before the flying speed is read, also
     * for reads made outside aiStep.
     */
    @Inject(method = "getFlyingSpeed", at = @At("HEAD"))
    private void architect$beforeFlightSpeed(CallbackInfoReturnable<Float> info) {
        EncounterFlightSpeed.settle((Player) (Object) this);
        EncounterGearRules.armorTick((Player) (Object) this);
    }
}
