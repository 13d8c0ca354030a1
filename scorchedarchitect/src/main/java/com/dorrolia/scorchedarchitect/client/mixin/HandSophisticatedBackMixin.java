/*
 * Intercepts the storage mod's open-inventory payload handler so HandRemoteStation can take over
 * back navigation. When nativeBack returns true for the sending player and the payload, the mod's
 * own handling is cancelled; otherwise it runs as usual.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.HandRemoteStation;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedstorage.network.OpenStorageInventoryPayload",
        remap = false)
public abstract class HandSophisticatedBackMixin {
    @Inject(method = "handlePayload", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void architect$back(@Coerce Object message, @Coerce Object context, CallbackInfo ci) {
        try {
            // The context is coerced to Object, so its type is looked up by name and player() is
            // called through reflection.
            Class<?> type = Class.forName("net.neoforged.neoforge.network.handling.IPayloadContext");
            Player p = (Player) type.getMethod("player").invoke(context);
            if (HandRemoteStation.nativeBack(p, message))
                ci.cancel();
        } catch (ReflectiveOperationException e) {
            // Any failure to find or call player() is rethrown unchecked, so the handler fails
            // instead of quietly running the mod's path.
            throw new IllegalStateException("Cannot resolve native storage player", e);
        }
    }
}
