/*
 * Hooks living entities on the client and asks DevouringScene, on every call, whether to override
 * vanilla behaviour. Nothing is stored here, so the scene's current answers decide each result.
 * Each hook runs at method head and either ends the method early or lets vanilla run unchanged.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.DevouringScene;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client side of the devouring scene: held actors do not travel, scene actors
 * never show a swimming pose, and they neither push nor are pushed.
 */
@Mixin(LivingEntity.class)
public abstract class DevouringActorViewMixin {

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void architect$hold(final Vec3 input, final CallbackInfo ci) {
        // The double cast is needed because the compiler sees this as the mixin type. Cancelling
        // at head skips the whole travel step, so a held entity does not move.
        if (DevouringScene.hold((Entity) (Object) this)) {
            ci.cancel();
        }
    }

    /* Scene actors stay upright even when submerged. */
    @Inject(method = "getSwimAmount", at = @At("HEAD"), cancellable = true)
    private void architect$upright(final float partial, final CallbackInfoReturnable<Float> ci) {
        if (DevouringScene.actor((Entity) (Object) this)) {
            // A zero swim amount removes the blend toward the swim pose. The visual-swimming flag
            // is separate, so the next hook covers it.
            ci.setReturnValue(0.0F);
        }
    }

    @Inject(method = "isVisuallySwimming", at = @At("HEAD"), cancellable = true)
    private void architect$noDive(final CallbackInfoReturnable<Boolean> ci) {
        if (DevouringScene.actor((Entity) (Object) this)) {
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void architect$noPush(final Entity other, final CallbackInfo ci) {
        // Checking both entities cancels the push whether the scene actor is the one pushing or
        // the one being pushed.
        if (DevouringScene.actor((Entity) (Object) this) || DevouringScene.actor(other)) {
            ci.cancel();
        }
    }
}
