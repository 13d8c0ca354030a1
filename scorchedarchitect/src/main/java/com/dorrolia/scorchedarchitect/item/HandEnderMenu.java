/*
 * Shows the owner's Ender Chest as a three-row chest menu; the owner-less constructor backs it
 * with an empty 27-slot container.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.init.SovereignMenuRegistry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;

/** A three-row chest view of the owner's Ender Chest. */
public final class HandEnderMenu extends ChestMenu {
    private final ServerPlayer owner;

    public HandEnderMenu(int id, Inventory inv) { this(id, inv, null); }

    public HandEnderMenu(int id, Inventory inv, ServerPlayer owner) {
        super(SovereignMenuRegistry.ENDER.get(), id, inv,
                owner == null ? new SimpleContainer(27) : owner.getEnderChestInventory(), 3);
        this.owner = owner;
    }

    @Override public boolean stillValid(Player p) {
        // Without an owner it stays open; otherwise only the same player object, while holding the
        // hand with mode 4 available.
        return owner == null || p == owner && HandWorkshop.hasHand(p)
                && ArchitectHandService.available(owner, 4);
    }
}
