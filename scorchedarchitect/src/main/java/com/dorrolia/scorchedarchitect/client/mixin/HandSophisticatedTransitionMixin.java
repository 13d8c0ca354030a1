/*
 * Wraps the storage menu's openSettings in HandRemoteStation.beginNativeChange and
 * endNativeChange, so the station knows a native menu change is under way between the two calls.
 * The end hook runs only on a normal return, so begin is left unmatched if openSettings throws.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.HandRemoteStation;

import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedstorage.common.gui.StorageContainerMenu",
        remap = false)
public abstract class HandSophisticatedTransitionMixin {
    @Inject(method = "openSettings", at = @At("HEAD"), require = 0)
    private void architect$begin(CallbackInfo ci) {
        HandRemoteStation.beginNativeChange((AbstractContainerMenu) (Object) this);
    }

    @Inject(method = "openSettings", at = @At("RETURN"), require = 0)
    private void architect$end(CallbackInfo ci) {
        HandRemoteStation.endNativeChange((AbstractContainerMenu) (Object) this);
    }
}
