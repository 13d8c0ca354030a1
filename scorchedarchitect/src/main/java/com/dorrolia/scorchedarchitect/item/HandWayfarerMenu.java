/*
 * Shows up to 16 saved waypoints as read-only ender pearl icons and lets the owner set, delete,
 * rename or travel to them through control. Waypoints live in the player's "HandWaypoints"
 * compound under the keys Place0 to Place15. refresh rebuilds every icon from that compound after
 * each change. It also stores a "dimension | x, y, z" summary in each icon's custom data, which
 * the public info method reads back. Clicks and shift-clicks on the slots do nothing.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.init.SovereignMenuRegistry;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class HandWayfarerMenu extends AbstractContainerMenu {
    private final ServerPlayer owner;
    private final SimpleContainer view = new SimpleContainer(16);

    public HandWayfarerMenu(int id, Inventory inv) {this(id, inv, null);}

    public HandWayfarerMenu(int id, Inventory inv, ServerPlayer owner) {
        super(SovereignMenuRegistry.WAYFARER.get(), id); this.owner = owner;
        // Even indices go in the left column (x = 14) and odd ones in the right (x = 178), one row
        // every 19 pixels. For example, slot 5 sits at x = 178, y = 65.
        for (int i = 0; i < 16; i++) addSlot(new Slot(view, i, 14 + i % 2 * 164, 27 + i / 2 * 19) {
            public boolean mayPlace(ItemStack s) {return false;}
            public boolean mayPickup(Player p) {return false;}
        });
        refresh();
    }

    @Override public boolean stillValid(Player p) {return owner == null || p == owner && HandWorkshop.hasHand(p) && ArchitectHandService.available(owner, 5);}
    @Override public ItemStack quickMoveStack(Player p, int slot) {return ItemStack.EMPTY;}
    @Override public void clicked(int slot, int button, ContainerInput action, Player p) {}

    public static String info(ItemStack item) {
        // A missing custom data component reads as an empty tag, which gives "".
        CompoundTag tag = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getStringOr("HandWaypointInfo", "");
    }

    private static void info(ItemStack item, String value) {
        // copyTag returns a copy, so the edited tag must be set back as a new component.
        CompoundTag tag = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString("HandWaypointInfo", value);
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private void refresh() {
        if (owner == null) return;
        CompoundTag data = HandWorkshop.data(owner, "HandWaypoints");
        for (int i = 0; i < 16; i++) {
            String key = "Place" + i;
            // A missing key leaves the slot empty, so deleted waypoints vanish from the grid.
            if (!data.contains(key)) {view.setItem(i, ItemStack.EMPTY); continue;}
            CompoundTag row = data.getCompoundOrEmpty(key);
            String name = row.getStringOr("Name", "");
            // An empty stored name shows as a 1-based default, e.g. Place2 shows "Waypoint 3".
            ItemStack shown = HandWorkshop.named(Items.ENDER_PEARL, name.isEmpty() ? "Waypoint " + (i + 1) : name);
            // Coordinates are rounded for display, e.g. an X of 12.6 shows as 13.
            info(shown, row.getStringOr("Dimension", "") + " | " + Math.round(row.getDoubleOr("X", 0)) + ", " + Math.round(row.getDoubleOr("Y", 0)) + ", " + Math.round(row.getDoubleOr("Z", 0)));
            view.setItem(i, shown);
        }
    }

    public void control(int action, int index, String name) {
        // Any index outside 0..15 is ignored, so only the 16 shown keys can change.
        if (owner == null || !stillValid(owner) || index < 0 || index >= 16) return;
        CompoundTag data = HandWorkshop.data(owner, "HandWaypoints");
        String key = "Place" + index;
        // Action 16 overwrites the slot with the player's current dimension, position and view
        // angles. The name is stripped and cut to 32 characters, and a blank one becomes the
        // default label.
        if (action == 16) {
            CompoundTag row = new CompoundTag();
            row.putString("Name", name.strip().isEmpty() ? "Waypoint " + (index + 1)
                    : name.strip().substring(0, Math.min(32, name.strip().length())));
            row.putString("Dimension", HandBlueprints.dimension(owner.level()));
            row.putDouble("X", owner.getX()); row.putDouble("Y", owner.getY()); row.putDouble("Z", owner.getZ());
            row.putFloat("Yaw", owner.getYRot()); row.putFloat("Pitch", owner.getXRot());
            data.put(key, row);
        } else if (action == 17) data.remove(key);
        else if (action == 18 && data.contains(key)) {HandWayfarerPortal.open(owner, data.getCompoundOrEmpty(key).copy()); return;}
        else if (action == 19 && data.contains(key)) data.getCompoundOrEmpty(key).putString("Name", name.substring(0, Math.min(32, name.length())));
        refresh(); broadcastFullState();
    }
}
