/*
 * Sends the player Level field read in the backpack settings menu to HandNativeStorage.level. This
 * covers its static fromBuffer factory and its settings reload and sync methods. The two handlers
 * follow the same split as the container mixin: one static handler and one instance handler. With
 * require = 0, a method that is renamed or absent is skipped rather than failing at load time.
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
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.common.gui."
        + "BackpackSettingsContainerMenu", remap = false)
public abstract class HandBackpackWorld4Mixin {
    /**
     * Static to match fromBuffer, because a redirect handler must be static exactly when its
     * target method is.
     */
    @Redirect(method = "fromBuffer", require = 0, at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/player/Player;f_19853_:Lnet/minecraft/"
                    + "world/level/Level;", remap = false))
    private static Level architect$sourceTrue(Player p) {
        return HandNativeStorage.level(p);
    }

    /**
     * Change detection and the client sync both go through the same HandNativeStorage.level call
     * as fromBuffer.
     */
    @Redirect(method = {"detectSettingsChangeAndReload", "sendBackpackSettingsToClient"},
            require = 0, at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/"
                    + "player/Player;f_19853_:Lnet/minecraft/world/level/Level;",
                    remap = false))
    private Level architect$sourceFalse(Player p) {
        return HandNativeStorage.level(p);
    }
}
