/*
 * Changes Avaritia's chest armor state handler in two ways. When the handler removes an effect
 * from the player, ArenaSurvival can stop the removal. After either of the handler's two overloads
 * returns, TrialFlight.settleArmorFlight re-checks the player's flight. require = 0 on every hook
 * lets a missing target be skipped without failing the load.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.dorrolia.scorchedarchitect.combat.ArenaSurvival;
import com.dorrolia.scorchedarchitect.combat.TrialFlight;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "committee.nova.mods.avaritia.init.handler.AbilityHandler", remap = false)
public abstract class ReAvaritiaArmorRulesMixin {
    @WrapOperation(method = "handleChestStateChange",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;removeEffect(Lnet/minecraft/core/Holder;)Z"),
            remap = false, require = 0)
    private static boolean architect$preserveCombatEffect(
            Player player, Holder<MobEffect> effect,
            Operation<Boolean> original) {
        // If preserveArmorEffect returns true, removeEffect is never called and false is returned
        // to the handler, as though the effect were absent; otherwise the real removal runs and
        // its result is passed back.
        return !ArenaSurvival.preserveArmorEffect(player, effect) && original.call(player, effect);
    }

    /**
     * The three-argument overload; this hook and the next one cover whichever signature the loaded
     * class declares.
     */
    @Inject(method = "handleChestStateChange(Lnet/minecraft/world/entity/player/Player;Ljava/lang/String;Z)V",
            at = @At("RETURN"), remap = false, require = 0)
    private static void architect$settleFlight(
            Player player, String key, boolean equipped, CallbackInfo ci) {
        // Runs only after a normal return, once the handler has finished changing the player's
        // state.
        TrialFlight.settleArmorFlight(player);
    }

    @Inject(method = "handleChestStateChange(Lnet/minecraft/world/entity/player/Player;Z)V",
            at = @At("RETURN"), remap = false, require = 0)
    private static void architect$settleNewFlight(
            Player player, boolean equipped, CallbackInfo ci) {
        // Same settling step for the two-argument overload.
        TrialFlight.settleArmorFlight(player);
    }
}
