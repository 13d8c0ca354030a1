/*
 * Shortens item cooldowns on server trackers by using Quickening.duration. The ItemStack overload
 * of addCooldown only records, while it runs, which stack started the cooldown. The reduction
 * happens in the key-based overload. It uses that recorded stack, or else the first non-empty
 * stack in the same cooldown group among the owner's used, main-hand and off-hand items. The
 * reduced time is applied by calling addCooldown again under a guard flag, and the original call
 * is then cancelled.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.Quickening;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemCooldowns.class)
public abstract class QuickeningCooldownMixin {
    /**
     * Set while the reduced cooldown is re-applied, so that nested call passes through and is not
     * reduced a second time.
     */
    @Unique
    private boolean architect$rescaling;
    /**
     * Stack passed to the ItemStack overload; it is non-null only between that overload's head and
     * its return.
     */
    @Unique
    private ItemStack architect$source;

    @Inject(method = "addCooldown(Lnet/minecraft/world/item/ItemStack;I)V",
            at = @At("HEAD"))
    private void architect$remember(ItemStack item, int ticks, CallbackInfo ci) {
        architect$source = item;
    }

    @Inject(method = "addCooldown(Lnet/minecraft/world/item/ItemStack;I)V",
            at = @At("RETURN"))
    private void architect$forget(ItemStack item, int ticks, CallbackInfo ci) {
        architect$source = null;
    }

    @Inject(method = "addCooldown(Lnet/minecraft/resources/Identifier;I)V",
            at = @At("HEAD"), cancellable = true)
    private void architect$recover(Identifier key, int ticks, CallbackInfo ci) {
        // Client trackers fail the instanceof check, because only the server tracker implements
        // the owner accessor; zero or negative durations are never scaled.
        if (architect$rescaling
                || !(this instanceof QuickeningOwnerAccess access)
                || ticks <= 0)
            return;

        ServerPlayer owner = access.architect$cooldownOwner();
        ItemCooldowns self = (ItemCooldowns) (Object) this;
        // With no remembered stack and no matching held item, Quickening.duration receives
        // ItemStack.EMPTY.
        ItemStack source = architect$source == null ? ItemStack.EMPTY : architect$source;
        if (architect$source == null) {
            for (ItemStack s : new ItemStack[]{owner.getUseItem(), owner.getMainHandItem(),
                    owner.getOffhandItem()})
                if (!s.isEmpty() && Objects.equals(self.getCooldownGroup(s), key)) {
                    source = s;
                    break;
                }
        }

        // Example: if duration maps a 100-tick cooldown to 60, the key gets 60 ticks; if it
        // returns 100, vanilla proceeds unchanged.
        int reduced = Quickening.duration(source, ticks);
        if (reduced == ticks)
            return;

        architect$rescaling = true;
        try {
            self.addCooldown(key, reduced);
        } finally {
            // finally clears the guard even if the nested call throws, so later cooldowns are
            // still reduced.
            architect$rescaling = false;
        }
        // Cancelling stops the original full-length cooldown from replacing the reduced one.
        ci.cancel();
    }
}
