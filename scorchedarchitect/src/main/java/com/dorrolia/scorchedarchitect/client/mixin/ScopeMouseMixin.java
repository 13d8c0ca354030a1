/*
 * Passes every mouse movement delta to ScopeLens.motion before MouseHandler.onMove handles it.
 * Nothing is changed or cancelled, so the normal look handling still runs afterwards with the same
 * values.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.ScopeLens;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class ScopeMouseMixin {

    @Inject(method = "onMove", at = @At("HEAD"))
    private void architect$lookThroughLens(long window, double x, double y, double dx, double dy,
                                            CallbackInfo callback) {
        ScopeLens.motion(dx, dy);
    }
}
