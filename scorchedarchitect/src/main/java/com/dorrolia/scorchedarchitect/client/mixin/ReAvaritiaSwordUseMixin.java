/*
 * Hands the area attack that Re-Avaritia's infinity sword starts from its right-click use method
 * to InfinitySwordUse.run as a Runnable. Whatever that scope sets up then surrounds the attack
 * instead of the attack running directly inside use.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.dorrolia.scorchedarchitect.combat.InfinitySwordUse;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs the Re-Avaritia sword's right-click AOE call inside the sword-use scope.
 */
@Pseudo
@Mixin(targets = "committee.nova.mods.avaritia.common.item.tools.infinity.InfinitySwordItem",
        remap = false)
public abstract class ReAvaritiaSwordUseMixin {

    @WrapOperation(
            method = "use",
            at = @At(value = "INVOKE",
                    target = "Lcommittee/nova/mods/avaritia/util/ToolUtils;"
                            + "aoeAttack(Lnet/minecraft/world/entity/player/Player;FFZZZ)V"),
            remap = false)
    private void architect$scopeSwordUse(Player player, float range, float damage, boolean knockback,
                                          boolean sound, boolean matchingEntities,
                                          Operation<Void> original) {
        // All six arguments are passed through unchanged; the lambda captures them so the original
        // call can run later, inside the scope.
        InfinitySwordUse.run(() -> original.call(player, range, damage, knockback, sound,
                matchingEntities));
    }
}
