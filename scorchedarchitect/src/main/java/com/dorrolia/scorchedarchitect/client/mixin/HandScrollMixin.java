/*
 * Offers each vertical mouse-wheel step to ArchitectHandInput before the game handles it; when
 * scroll returns true, the rest of onScroll is cancelled, including hotbar scrolling. Horizontal
 * scroll is never passed on.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.ArchitectHandInput;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class HandScrollMixin {
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void hand$distance(long window, double horizontal, double vertical, CallbackInfo ci) {
        if (ArchitectHandInput.scroll(vertical))
            ci.cancel();
    }
}
