/*
 * Lets HandRemoteStation override a backpack container menu's validity check and bracket its
 * openSettings call. stillValid is matched under both listed names, and require = 0 lets unmatched
 * targets be skipped. The begin and end calls surround openSettings, so end follows begin only
 * when openSettings returns normally.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.HandRemoteStation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer", remap = false)
public abstract class HandBackpackMenuMixin {
    @Inject(method = { "stillValid", "m_6875_" }, at = @At("HEAD"), cancellable = true, require = 0)
    private void valid(Player player, CallbackInfoReturnable<Boolean> result) {
        // A null from nativeValid lets the original check run; true or false becomes the result
        // without it.
        Boolean valid = HandRemoteStation.nativeValid((AbstractContainerMenu) (Object) this, player);
        if (valid != null) result.setReturnValue(valid);
    }

    @Inject(method = "openSettings", at = @At("HEAD"), require = 0)
    private void begin(CallbackInfo ci) {
        // Paired with endNativeChange at RETURN on the same menu instance.
        HandRemoteStation.beginNativeChange((AbstractContainerMenu) (Object) this);
    }

    @Inject(method = "openSettings", at = @At("RETURN"), require = 0)
    private void end(CallbackInfo ci) {
        HandRemoteStation.endNativeChange((AbstractContainerMenu) (Object) this);
    }
}
