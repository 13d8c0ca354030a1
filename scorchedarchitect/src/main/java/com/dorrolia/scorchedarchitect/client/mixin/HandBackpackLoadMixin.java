/*
 * Replaces the setBackpack call inside a Sophisticated Backpacks block entity's onLoad with
 * HandBackpackStorage.finishLoad, which receives the block entity and the stack. @Pseudo and
 * require = 0 keep the mixin from failing when the target class or call site is not present.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.HandBackpackStorage;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity", remap = false)
public abstract class HandBackpackLoadMixin {

    // Routes the backpack assignment during load through the hand backpack storage.
    @Redirect(method = "onLoad", at = @At(value = "INVOKE",
            target = "Lnet/p3pp3rf1y/sophisticatedbackpacks/backpack/BackpackBlockEntity;setBackpack(Lnet/minecraft/world/item/ItemStack;)V",
            remap = false), require = 0)
    private void architect$finishLoad(@Coerce Object source, ItemStack backpack) {
        // The original setBackpack is not invoked; @Coerce lets the receiver arrive as Object, and
        // it is cast to BlockEntity, so finishLoad alone handles the assignment.
        HandBackpackStorage.finishLoad((BlockEntity) source, backpack);
    }
}
