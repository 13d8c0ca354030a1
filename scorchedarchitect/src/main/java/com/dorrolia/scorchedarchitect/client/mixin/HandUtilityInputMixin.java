/*
 * Intercepts client input entry points on Minecraft to suppress vanilla attack and use handling
 * for the hand item. Left-click start and hold are swallowed whenever active() finds the local
 * player's main-hand stack is one HandBlueprints says owns left click. Right-click use is first
 * offered to ObservationScreen.useSkyWaygate, which consumes it on true. Otherwise it is cancelled
 * for ArchitectHandItem stacks in model 3 or 13 unless the options key f_92090_ is down.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.ObservationScreen;
import com.dorrolia.scorchedarchitect.item.ArchitectHandItem;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;
import com.dorrolia.scorchedarchitect.item.HandBlueprints;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class HandUtilityInputMixin {
    /**
     * Returns false when there is no local player, so every guard below then leaves vanilla input
     * untouched.
     */
    private static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && HandBlueprints.ownsLeftClick(mc.f_91074_.m_21205_());
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void hand$click(CallbackInfoReturnable<Boolean> ci) {
        // Setting a return value stops startAttack before its body, and false is what the caller
        // receives.
        if (active()) ci.setReturnValue(false);
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void hand$hold(boolean held, CallbackInfo ci) {
        if (active()) ci.cancel();
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void hand$use(CallbackInfo ci) {
        if (com.dorrolia.scorchedarchitect.client.ObservationScreen.useSkyWaygate()) {
            ci.cancel();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The player null check comes first because the sky-waygate branch above does not need a
        // player.
        if (mc.f_91074_ != null && mc.f_91074_.m_21205_().m_41720_() instanceof ArchitectHandItem && !mc.f_91066_.f_92090_.m_90857_()) {
            int form = ArchitectHandService.model(mc.f_91074_.m_21205_());
            // Example: model 3 with the key up is cancelled, while model 3 with the key down, or
            // model 5 either way, reaches vanilla use.
            if (form == 3 || form == 13) ci.cancel();
        }
    }
}
