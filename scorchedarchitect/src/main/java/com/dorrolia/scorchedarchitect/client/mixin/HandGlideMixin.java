/*
 * Keeps a player fall-flying whenever HandAscendance.canGlide allows it, by cancelling vanilla's
 * per-tick updateFallFlying, which checks the player's equipment and can end the glide.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.HandAscendance;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class HandGlideMixin {
    @Inject(method = "updateFallFlying", at = @At("HEAD"), cancellable = true)
    private void architect$handGlide(CallbackInfo ci) {
        if ((Object) this instanceof Player p
                && p.isFallFlying()
                && HandAscendance.canGlide(p)) {
            // Cancelling also skips the glide game event that the vanilla update sends, so it is
            // sent here instead, on the server only, on ticks 0, 10, 20 and so on.
            if (!p.level().isClientSide() && p.tickCount % 10 == 0) {
                p.gameEvent(GameEvent.ELYTRA_GLIDE);
            }

            ci.cancel();
        }
    }
}
