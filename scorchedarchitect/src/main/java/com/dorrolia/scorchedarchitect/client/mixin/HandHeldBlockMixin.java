/*
 * Freezes a falling block in the air while telekinesis carries it, or while its persistent data
 * has HandClientHeld set to true, by zeroing its motion and fall distance and cancelling the rest
 * of its tick.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.ArchitectHandTelekinesis;

import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FallingBlockEntity.class)
public abstract class HandHeldBlockMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void hand$suspend(CallbackInfo ci) {
        FallingBlockEntity self = (FallingBlockEntity) (Object) this;
        // Either flag is enough; a missing HandClientHeld key reads as false.
        if (!ArchitectHandTelekinesis.carried(self)
                && !self.getPersistentData().getBooleanOr("HandClientHeld", false))
            return;
        self.setDeltaMovement(Vec3.ZERO);
        self.fallDistance = 0.0D;
        // Skipping the vanilla tick stops the block from moving or landing while it is held.
        ci.cancel();
    }
}
