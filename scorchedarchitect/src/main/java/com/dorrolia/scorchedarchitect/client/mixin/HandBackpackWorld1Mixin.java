/*
 * Replaces reads of the player's Level field, and WorldHelper.getBlockEntity lookups, inside the
 * listed methods of the block-backed backpack context with calls into HandNativeStorage. Those
 * methods then work with whatever level and block entity HandNativeStorage supplies. @Pseudo lets
 * the mixin load even when the target class is absent. require = 0 lets any injection point that
 * isn't found pass without an error.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.HandNativeStorage;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.common.gui."
        + "BackpackContext$Block", remap = false)
public abstract class HandBackpackWorld1Mixin {
    /**
     * One handler serves the field read in all three listed methods. remap = false makes Mixin
     * match the field name exactly as it is written in the descriptor.
     */
    @Redirect(method = {"canInteractWith", "getBackpackWrapper",
            "onUpgradeChanged"}, require = 0, at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/player/Player;f_19853_:Lnet/minecraft/"
                    + "world/level/Level;", remap = false))
    private Level architect$sourceFalse(Player p) {
        return HandNativeStorage.level(p);
    }

    /**
     * The handler takes the same three arguments as the original lookup and returns
     * HandNativeStorage.block's Optional as it is. Callers therefore keep their own handling of an
     * empty result.
     */
    @Redirect(method = {"getBackpackWrapper", "onUpgradeChanged"}, require = 0,
            at = @At(value = "INVOKE", target = "Lnet/p3pp3rf1y/sophisticatedcore/util/"
                    + "WorldHelper;getBlockEntity(Lnet/minecraft/world/level/BlockGetter;"
                    + "Lnet/minecraft/core/BlockPos;Ljava/lang/Class;)Ljava/util/Optional;",
                    remap = false))
    private Optional<?> architect$blockFalse(
            BlockGetter world, BlockPos at,
            Class<?> type) {
        return HandNativeStorage.block(world, at, type);
    }
}
