/*
 * On each player clone, copies the compound stored under PERSISTED on the old entity onto the new
 * one. Values the new entity already holds under that key are merged on top, so they win on a
 * conflict.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Carries the persisted player data over to the new player entity when a player is cloned. */
@EventBusSubscriber(modid = "scorchedarchitect")
public final class PortPlayerData {
    /**
     * Key of the sub-compound inside the entity's persistent data that survives cloning.
     */
    public static final String PERSISTED = "PlayerPersisted";

    private PortPlayerData() {}

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData();
        // If the old entity has no such compound, the new entity's data is left untouched.
        if (original.contains(PERSISTED)) {
            // Copying keeps the new entity from sharing a tag with the old one, and the merge
            // overwrites matching keys with the new entity's values.
            CompoundTag data = original.getCompoundOrEmpty(PERSISTED).copy();
            data.merge(event.getEntity().getPersistentData().getCompoundOrEmpty(PERSISTED));
            event.getEntity().getPersistentData().put(PERSISTED, data);
        }
    }
}
