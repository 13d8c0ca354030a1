/*
 * Replaces Avaritia's per-piece armor updates while an encounter rule applies. Each call from
 * updateAbilities to the helmet, chest, leggings or boots handler is wrapped. When
 * EncounterGearRules reports both an active encounter and its armor rule for the player, the
 * handler is skipped and armorTick runs instead. Otherwise the original handler is called with
 * unchanged arguments. A second wrapper applies the same rule to the two-argument chest handler.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.dorrolia.scorchedarchitect.combat.EncounterGearRules;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "committee.nova.mods.avaritia.init.handler.AbilityHandler",
        remap = false)
public abstract class ReAvaritiaEncounterArmorMixin {
    @WrapOperation(method = "updateAbilities", at = {
            @At(value = "INVOKE", target = "Lcommittee/nova/mods/avaritia/init/handler/AbilityHandler;handleHelmetStateChange(Lnet/minecraft/world/entity/player/Player;Ljava/lang/String;Z)V"),
            @At(value = "INVOKE", target = "Lcommittee/nova/mods/avaritia/init/handler/AbilityHandler;handleChestStateChange(Lnet/minecraft/world/entity/player/Player;Ljava/lang/String;Z)V"),
            @At(value = "INVOKE", target = "Lcommittee/nova/mods/avaritia/init/handler/AbilityHandler;handleLeggingsStateChange(Lnet/minecraft/world/entity/player/Player;Ljava/lang/String;Z)V"),
            @At(value = "INVOKE", target = "Lcommittee/nova/mods/avaritia/init/handler/AbilityHandler;handleBootsStateChange(Lnet/minecraft/world/entity/player/Player;Ljava/lang/String;Z)V")
    }, remap = false, require = 0)
    private static void architect$neutralArmor(Player p, String key,
            boolean equipped, Operation<Void> original) {
        // Both conditions must hold; armorTick runs once for each skipped handler call, not once
        // per updateAbilities pass, so it must tolerate repeated calls in one tick.
        if (EncounterGearRules.active(p) && EncounterGearRules.armor(p)) {
            EncounterGearRules.armorTick(p);
            return;
        }
        // Outside an encounter, or when the armor rule does not apply, the wrapper only passes the
        // call on.
        original.call(p, key, equipped);
    }

    @WrapOperation(method = "updateAbilities", at = @At(value = "INVOKE",
            target = "Lcommittee/nova/mods/avaritia/init/handler/AbilityHandler;handleChestStateChange(Lnet/minecraft/world/entity/player/Player;Z)V"),
            remap = false, require = 0)
    private static void architect$neutralModernChest(Player p, boolean equipped,
            Operation<Void> original) {
        // Same rule as above for the two-argument chest handler, so either signature is held back
        // during an encounter.
        if (EncounterGearRules.active(p) && EncounterGearRules.armor(p)) {
            EncounterGearRules.armorTick(p);
            return;
        }
        original.call(p, equipped);
    }
}
