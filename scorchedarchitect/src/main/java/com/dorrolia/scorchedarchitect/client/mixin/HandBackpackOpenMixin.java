/*
 * Marks when the backpack mod's openBackpack call is under way, so HandBackpackStorage can tell.
 * begin runs at the head of openBackpack and receives the player and the untyped context. end runs
 * at the method's return. @Pseudo and require = 0 let the game load when the target class or
 * method is missing, and in that case neither hook runs.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.HandBackpackStorage;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.network.BackpackOpenPayload",
        remap = false)
public abstract class HandBackpackOpenMixin {
    @Inject(
            method = "openBackpack",
            at = @At("HEAD"),
            require = 0
    )
    private static void begin(Player p, @Coerce Object context, CallbackInfo ci) {
        HandBackpackStorage.begin(p, context);
    }

    @Inject(
            method = "openBackpack",
            at = @At("RETURN"),
            require = 0
    )
    private static void end(Player p, @Coerce Object context, CallbackInfo ci) {
        // Only normal returns reach this hook, so end is not called if openBackpack throws.
        HandBackpackStorage.end(p);
    }
}
