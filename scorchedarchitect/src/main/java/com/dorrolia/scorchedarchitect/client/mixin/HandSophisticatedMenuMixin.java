/*
 * Gives HandRemoteStation the first say on whether the storage mod's container menu and settings
 * menu are still valid for a player. Both listed method names are targeted, and require = 0 lets
 * either be absent.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.HandRemoteStation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
        "net.p3pp3rf1y.sophisticatedstorage.common.gui.StorageContainerMenu",
        "net.p3pp3rf1y.sophisticatedstorage.common.gui.StorageSettingsContainerMenu"
}, remap = false)
public abstract class HandSophisticatedMenuMixin {
    @Inject(method = {"stillValid", "m_6875_"}, at = @At("HEAD"),
            cancellable = true, require = 0)
    private void architect$valid(Player player, CallbackInfoReturnable<Boolean> cir) {
        Boolean valid = HandRemoteStation.nativeValid((AbstractContainerMenu) (Object) this, player);
        // A null answer means no opinion, so the menu's own check runs; true or false replaces the
        // menu's result without running that check.
        if (valid != null)
            cir.setReturnValue(valid);
    }
}
