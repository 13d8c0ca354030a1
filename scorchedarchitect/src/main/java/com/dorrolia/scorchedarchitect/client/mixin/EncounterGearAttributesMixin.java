/*
 * Lets encounter gear rules change a player's attribute values, the stack reported as in use, and
 * jump height. Each attribute read on a player passes the attribute's registry path and vanilla
 * value to EncounterGearRules.attribute and returns its answer. getUseItem can be swapped for a
 * shield view, and after a jump the upward velocity is clamped.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.EncounterCombatItemView;
import com.dorrolia.scorchedarchitect.combat.EncounterGearRules;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class EncounterGearAttributesMixin {
    @Inject(method = "getAttributeValue(Lnet/minecraft/core/Holder;)D", at = @At("RETURN"), cancellable = true)
    private void architect$neutralAttributes(Holder<Attribute> attribute, CallbackInfoReturnable<Double> info) {
        // Non-players keep the vanilla value; an attribute without a registry key is passed as an
        // empty path, and only the path is passed, so the namespace is dropped.
        if ((Object) this instanceof Player player)
            info.setReturnValue(EncounterGearRules.attribute(player,
                    attribute.unwrapKey().map(key -> key.identifier().getPath()).orElse(""),
                    info.getReturnValue()));
    }

    @Inject(method = "getUseItem", at = @At("RETURN"), cancellable = true)
    private void architect$normalShield(CallbackInfoReturnable<ItemStack> info) {
        // Applies to any living entity, not only players; a null view keeps the vanilla stack.
        ItemStack view = EncounterCombatItemView.shieldView(info.getReturnValue());
        if (view != null) info.setReturnValue(view);
    }

    // Caps upward jump velocity at 0.42 while encounter armor rules are active.
    @Inject(method = "jumpFromGround", at = @At("RETURN"))
    private void architect$normalJump(CallbackInfo info) {
        // Both armor and active must hold: a jump velocity of 0.6 becomes 0.42, 0.3 is left alone,
        // and horizontal movement is kept.
        if ((Object) this instanceof Player player && EncounterGearRules.armor(player)
                && EncounterGearRules.active(player) && player.getDeltaMovement().y > 0.42)
            player.setDeltaMovement(player.getDeltaMovement().x, 0.42, player.getDeltaMovement().z);
    }
}
