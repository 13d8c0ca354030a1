/*
 * Runs at the start of each server-side packet listener tick and, while ArchitectHandMotion
 * reports the player as tethered, clears the listener's floating flag and above-ground tick
 * counter. Tethered movement is therefore never counted as sustained floating by the listener.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.ArchitectHandMotion;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class HandFlightMixin {
    @Shadow public ServerPlayer player;
    @Shadow private boolean clientIsFloating;
    @Shadow private int aboveGroundTickCount;

    @Inject(method = "tick", at = @At("HEAD"))
    private void architect$tetherFlight(CallbackInfo ci) {
        if (ArchitectHandMotion.tethered(player)) {
            // Both fields are reset at HEAD, so the rest of this tick starts from a non-floating
            // state with a zero count.
            clientIsFloating = false;
            aboveGroundTickCount = 0;
        }
    }
}
