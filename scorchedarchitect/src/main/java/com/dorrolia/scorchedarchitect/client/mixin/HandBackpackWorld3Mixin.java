/*
 * Sends the player Level field read in the backpack container to HandNativeStorage.level. This
 * covers the constructor lambda, the settings sync and the static fromBuffer factory. Both
 * handlers pass the same player through. They differ only in being static. With require = 0, a
 * target method that isn't found leaves the container unchanged.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.HandNativeStorage;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer",
        remap = false)
public abstract class HandBackpackWorld3Mixin {
    /**
     * This is the instance handler for the instance methods. lambda$new$0 is the synthetic method
     * that holds a lambda body written in the constructor.
     */
    @Redirect(method = {"lambda$new$0", "sendStorageSettingsToClient"}, require = 0,
            at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/player/"
                    + "Player;f_19853_:Lnet/minecraft/world/level/Level;", remap = false))
    private Level architect$sourceFalse(Player p) {
        return HandNativeStorage.level(p);
    }

    /**
     * The handler must be static because fromBuffer is static. Mixin requires a handler to match
     * its target method in this respect.
     */
    @Redirect(method = "fromBuffer", require = 0, at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/player/Player;f_19853_:Lnet/minecraft/"
                    + "world/level/Level;", remap = false))
    private static Level architect$sourceTrue(Player p) {
        return HandNativeStorage.level(p);
    }
}
