/*
 * Reads the player that owns a server cooldown tracker; QuickeningCooldownMixin casts trackers to
 * this interface to reach that player's held and used items.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ServerItemCooldowns;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerItemCooldowns.class)
public interface QuickeningOwnerAccess {
    @Accessor("player")
    ServerPlayer architect$cooldownOwner();
}
