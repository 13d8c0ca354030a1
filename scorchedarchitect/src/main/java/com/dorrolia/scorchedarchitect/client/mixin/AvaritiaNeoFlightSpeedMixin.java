/*
 * Wraps the moveRelative call inside the Infinity Armor's tick methods. The boost movement runs
 * only when EncounterFlightSpeed.suppressBoost is false for the player.
 * EncounterFlightSpeed.settle runs afterward in both cases. @Pseudo and require = 0 let the game
 * load without the armor class or any matching method, and the paired method and target names
 * cover both naming forms of the same code.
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
 * Skips the Infinity Armor's flight movement boost while the encounter suppresses it, and
 * settles the player's flight speed on every armor tick.
 */
@Pseudo
@Mixin(targets = "net.byAqua3.avaritia.item.ItemInfinityArmor", remap = false)
public abstract class AvaritiaNeoFlightSpeedMixin {
    @WrapOperation(method = {"onArmorTick", "inventoryTick", "m_6883_"}, remap = false, require = 0, at = {
            @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;moveRelative(FLnet/minecraft/world/phys/Vec3;)V"),
            @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;m_19920_(FLnet/minecraft/world/phys/Vec3;)V")
    })
    private void architect$normalFlight(Player player, float acceleration, Vec3 input,
            Operation<Void> original) {
        if (!EncounterFlightSpeed.suppressBoost(player)) original.call(player, acceleration, input);
        // settle runs once per wrapped moveRelative call, after the boost decision.
        EncounterFlightSpeed.settle(player);
    }
}
