/*
 * A wide crafting screen that adds a scrollable 45-slot page of stored items or linked stations
 * and a three-slot furnace. Slots 0 to 45 are the inherited crafting result, grid, inventory and
 * hotbar, moved to new positions. Slots 46 to 90 are read-only display slots that refresh fills.
 * Slots 91 to 93 belong to the furnace. Actions from control and clicks on display slots change
 * the server's view state (query, row, sort, filters) and then call refresh. The ContainerData
 * reports that state by index to the client accessors. Sort, direction, station filter and item
 * source are kept in the player's journal memory.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.client.mixin.HandSlotPosition;
import com.dorrolia.scorchedarchitect.init.SovereignMenuRegistry;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class HandVaultMenu extends CraftingMenu {
    /**
     * FIRST is the first display slot, and LAST is one past the last display slot. LAST equals
     * FURNACE, the first furnace slot.
     */
    public static final int FIRST = 46;
    public static final int LAST = 91;
    public static final int FURNACE = 91;
    public static final int WIDTH = 342;
    public static final int HEIGHT = 238;
    private final ServerPlayer owner;
    private final SimpleContainer display = new SimpleContainer(45);
    private final ContainerData data;
    private final Container oven;
    private final ContainerData heat;
    /**
     * visible holds the filtered and sorted entries behind the item page. It is filled only when
     * an owner exists.
     */
    private List<HandWorkshop.Entry> visible = List.of();
    /**
     * row is the top shown row of nine entries. maximum is the highest row allowed, so the page
     * never scrolls past the last five rows.
     */
    private int row, maximum, sort, stationFilter, itemSource;
    private HandLinkedStorage.Station renameStation;
    private BlockEntity renameOriginal;
    private boolean descending;
    private String query = "";
    private boolean refreshing, stations;
    private List<HandLinkedStorage.Station> stationRows = List.of();

    public HandVaultMenu(int id, Inventory inv) {this(id, inv, null);}

    /**
     * A null owner, as from the two-argument constructor, gives placeholder containers and data,
     * and refresh then does nothing.
     */
    public HandVaultMenu(int id, Inventory inv, ServerPlayer owner) {
        super(id, inv, owner == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(owner.level(), owner.blockPosition()));
        this.owner = owner;
        if (owner != null) {
            CompoundTag saved = VoyageJournal.memory(owner);
            // Saved modes are clamped to 0..2, so an out-of-range tag value falls back to the
            // nearest valid mode.
            sort = Math.max(0, Math.min(2, saved.getIntOr("HandVaultSort", 0)));
            descending = saved.getBooleanOr("HandVaultDescending", false);
            stationFilter = Math.max(0, Math.min(2, saved.getIntOr("HandVaultStationFilter", 0)));
            itemSource = Math.max(0, Math.min(2, saved.getIntOr("HandVaultItemSource", 0)));
        }
        // Move the crafting result, grid, inventory and hotbar slots into the wide layout.
        for (int i = 0; i < FIRST; i++) {
            int x, y;
            // Positions worked through: grid slot 5 gives x = 208 + 1*18 = 226 and y = 43 + 1*18 =
            // 61. Inventory slot 20 gives x = 26 and y = 175. Hotbar slot 40 gives x = 62 and y =
            // 215.
            if (i == 0) {x = 298; y = 61;}
            else if (i < 10) {x = 208 + (i - 1) % 3 * 18; y = 43 + (i - 1) / 3 * 18;}
            else if (i < 37) {x = 8 + (i - 10) % 9 * 18; y = 157 + (i - 10) / 9 * 18;}
            else {x = 8 + (i - 37) * 18; y = 215;}
            ((HandSlotPosition) slots.get(i)).architect$x(x); ((HandSlotPosition) slots.get(i)).architect$y(y);
        }
        // Display slot i sits in a 9-wide grid, e.g. slot 44 is at x = 152, y = 115. The player
        // cannot place into or take from these slots, so clicked handles them instead.
        for (int i = 0; i < 45; i++) addSlot(new Slot(display, i, 8 + i % 9 * 18, 43 + i / 9 * 18) {
            public boolean mayPlace(ItemStack s) {return false;}
            public boolean mayPickup(Player p) {return false;}
        });
        oven = owner == null ? new SimpleContainer(3) : HandWorkshop.oven(owner);
        heat = owner == null ? new SimpleContainerData(4) : HandWorkshop.oven(owner).progress;
        for (int i = 0; i < 3; i++) {
            int n = i;
            // Furnace slot 2 is the output: it sits at x = 298 and refuses placement. setChanged
            // also marks the oven so it notices the change.
            addSlot(new Slot(oven, i, i == 2 ? 298 : 208 + i * 18, 115) {
                public boolean mayPlace(ItemStack s) {return n != 2 && oven.canPlaceItem(n, s);}
                public void setChanged() {super.setChanged(); oven.setChanged();}
            });
        }
        // Data indices: 0 row, 1 maximum, 2 size of the current list, 4 sort, 5 descending, 6
        // station filter, 7 item source. Any other index, in practice 3, gives the station-view
        // flag. set does nothing, so writes from the client cannot change the state.
        data = owner == null ? new SimpleContainerData(8) : new ContainerData() {
            public int getCount() {return 8;}
            public void set(int i, int n) {}
            public int get(int i) {
                return i == 7 ? itemSource : i == 6 ? stationFilter : i == 4 ? sort : i == 5 ? descending ? 1 : 0 : i == 0 ? row : i == 1 ? maximum : i == 2 ? (stations ? stationRows.size() : visible.size()) : stations ? 1 : 0;
            }
        };
        // data is registered before heat, so the client's copies line up index for index.
        addDataSlots(data); addDataSlots(heat);
        if (owner != null) refresh();
    }

    @Override
    public MenuType<?> getType() {return SovereignMenuRegistry.VAULT.get();}
    public boolean stationView() {return data.get(3) != 0;}
    public int itemSource() {return data.get(7);}
    public int stationFilter() {return data.get(6);}
    public int sort() {return data.get(4);}
    public boolean descending() {return data.get(5) != 0;}
    public int row() {return data.get(0);}
    public int maximum() {return data.get(1);}
    public int types() {return data.get(2);}
    /**
     * The fraction is clamped to 0..1, e.g. 50 of 200 gives 0.25. A total of zero or less gives 0,
     * which avoids dividing by zero.
     */
    public float burn() {return heat.get(1) <= 0 ? 0 : Math.min(1, (float) heat.get(0) / heat.get(1));}
    public float cook() {return heat.get(3) <= 0 ? 0 : Math.min(1, (float) heat.get(2) / heat.get(3));}

    /**
     * On the server the menu stays valid only for its owner, while they have the hand and
     * ArchitectHandService.available(owner, 3) holds.
     */
    @Override
    public boolean stillValid(Player p) {return owner == null || p == owner && HandWorkshop.hasHand(p) && ArchitectHandService.available(owner, 3);}

    /**
     * Action codes: 0 query, 1 deposit main inventory, 2 deposit crafting grid, 3 toggle station
     * view, 4 cycle sort, 5 flip direction, 6 cycle station filter, 7 choose rename target, 8
     * apply rename, 9 cycle item source.
     */
    public void control(int action, int position, String value) {
        if (owner == null || !stillValid(owner)) return;
        if (action == 7) {
            // position indexes stationRows directly, and anything out of range clears the rename
            // target.
            renameStation = stations && position < stationRows.size() ? stationRows.get(position) : null;
            // The block entity is captured when the target is chosen and passed on to the rename
            // in action 8.
            renameOriginal = renameStation == null ? null : renameStation.level().getBlockEntity(renameStation.at());
            return;
        }
        if (action == 8) {
            if (renameStation != null) HandStationNames.rename(owner, renameStation, renameOriginal, value);
            renameStation = null; renameOriginal = null; refresh(); broadcastChanges(); return;
        }
        if (action == 9) {itemSource = (itemSource + 1) % 3; row = 0; VoyageJournal.memory(owner).putInt("HandVaultItemSource", itemSource);}
        else if (action == 0) {String next = value.strip().toLowerCase(Locale.ROOT); if (next.length() > 64) return; query = next; row = Math.max(0, position);}
        else if (action == 1) {
            // Inventory indices 9 to 35 are the main storage rows, so the hotbar and the hand item
            // stay put.
            for (int i = 9; i < 36; i++) {
                ItemStack s = owner.getInventory().getItem(i);
                if (!s.isEmpty() && !(s.getItem() instanceof ArchitectHandItem)) HandWorkshop.deposit(owner, s);
            }
            owner.getInventory().setChanged();
        }
        else if (action == 2) {
            // Grid slots 1 to 9 are cleared only when deposit returns true.
            for (int i = 1; i < 10; i++) {
                ItemStack s = getSlot(i).getItem();
                if (!s.isEmpty() && HandWorkshop.deposit(owner, s)) getSlot(i).set(ItemStack.EMPTY);
            }
        }
        else if (action == 3) {stations = !stations; row = 0; query = "";}
        else if (action == 4) {sort = (sort + 1) % 3; row = 0;}
        else if (action == 5) {descending = !descending; row = 0;}
        else if (action == 6) {stationFilter = (stationFilter + 1) % 3; row = 0;}
        // Item source is saved in action 9 itself, so only the other three settings are saved
        // here.
        if (action == 4 || action == 5 || action == 6) {CompoundTag saved = VoyageJournal.memory(owner); saved.putInt("HandVaultStationFilter", stationFilter); saved.putInt("HandVaultSort", sort); saved.putBoolean("HandVaultDescending", descending);}
        refresh(); broadcastChanges();
    }

    private void refresh() {
        // The refreshing flag stops refresh from running again inside itself, e.g. through
        // broadcastChanges.
        if (owner == null || refreshing) return;
        refreshing = true;
        try {
            if (stations) {
                // Filter 0 keeps every station. Because == binds left first, filter 1 keeps
                // storage stations and filter 2 keeps the others.
                stationRows = HandLinkedStorage.stations(owner).stream()
                        .filter(e -> stationFilter == 0 || stationFilter == 1 == e.storage())
                        .filter(e -> query.isEmpty() || e.name().toLowerCase(Locale.ROOT).contains(query))
                        .sorted(descending ? Comparator.comparing(HandLinkedStorage.Station::name).reversed() : Comparator.comparing(HandLinkedStorage.Station::name)).toList();
                // Rows needed are rounded up. For 50 stations, (50 + 8) / 9 = 6 rows, so maximum =
                // 1.
                maximum = Math.max(0, (stationRows.size() + 8) / 9 - 5); row = Math.min(row, maximum);
                for (int i = 0; i < 45; i++) {
                    int index = row * 9 + i;
                    ItemStack shown = ItemStack.EMPTY;
                    if (index < stationRows.size()) {
                        HandLinkedStorage.Station node = stationRows.get(index);
                        shown = HandWorkshop.stationIcon(node);
                    }
                    display.setItem(i, shown);
                }
            } else {
            Comparator<HandWorkshop.Entry> names = Comparator.comparing(e -> e.item.getHoverName().getString().toLowerCase(Locale.ROOT));
            // Sort 0 orders by name, 1 by count and 2 by namespace. Ties fall back to name and
            // then full id. Descending reverses the whole chain.
            Comparator<HandWorkshop.Entry> order = sort == 1 ? Comparator.comparing(e -> e.count)
                    : sort == 2 ? Comparator.comparing(e -> HandStorageSearch.mod(e.item)) : names;
            order = order.thenComparing(names).thenComparing(e -> HandStorageSearch.id(e.item));
            if (descending) order = order.reversed();
            visible = HandLinkedStorage.combined(owner, itemSource).stream()
                    .filter(e -> HandStorageSearch.matches(e.item, query)).sorted(order).toList();
            maximum = Math.max(0, (visible.size() + 8) / 9 - 5); row = Math.min(row, maximum);
            for (int i = 0; i < 45; i++) {
                int index = row * 9 + i;
                ItemStack shown = ItemStack.EMPTY;
                if (index < visible.size()) {
                    HandWorkshop.Entry e = visible.get(index);
                    // Each shown icon is a one-item copy that carries the real count as a label,
                    // so the stored stack is never changed.
                    shown = e.item.copy(); shown.setCount(1); HandWorkshop.markCount(shown, e.count.toString());
                }
                display.setItem(i, shown);
            }
            }
        } finally {
            refreshing = false;
        }
    }

    /**
     * Every 10 ticks the page is rebuilt, so changes in linked storage appear without any action.
     */
    @Override public void broadcastChanges() {if (owner != null && !refreshing && owner.tickCount % 10 == 0) refresh(); super.broadcastChanges();}

    private boolean screenSlot(int slot) {return slot >= FIRST && slot < LAST;}

    @Override
    public void clicked(int slot, int button, ContainerInput action, Player player) {
        if (owner == null || !stillValid(player)) return;
        if (screenSlot(slot)) {
            if (stations) {
                // A left click with an empty cursor opens the station under the slot. Every other
                // click on a display slot does nothing in station view.
                int index = row * 9 + slot - FIRST;
                if (button == 0 && action == ContainerInput.PICKUP && getCarried().isEmpty() && index < stationRows.size())
                    HandRemoteStation.open(owner, stationRows.get(index));
                return;
            }
            // Click types other than pickup and quick move only resend the full state, which
            // undoes any prediction on the client.
            if (action != ContainerInput.PICKUP && action != ContainerInput.QUICK_MOVE) {broadcastFullState(); return;}
            // A carried stack is deposited, and the cursor is cleared once deposit has used up the
            // stack.
            if (!getCarried().isEmpty()) {
                HandWorkshop.deposit(owner, getCarried());
                if (getCarried().isEmpty()) setCarried(ItemStack.EMPTY);
            } else {
                int index = row * 9 + slot - FIRST;
                if (index < visible.size()) {
                    ItemStack prototype = visible.get(index).item;
                    // A right click (button 1) takes one item. Any other button takes up to a full
                    // stack.
                    int amount = button == 1 ? 1 : prototype.getMaxStackSize();
                    ItemStack output = HandLinkedStorage.withdraw(owner, prototype, amount, itemSource);
                    // Quick move puts the withdrawn stack into the inventory, and anything that
                    // does not fit is deposited back.
                    if (action == ContainerInput.QUICK_MOVE) {owner.getInventory().add(output); if (!output.isEmpty()) HandWorkshop.deposit(owner, output);}
                    else setCarried(output);
                }
            }
            refresh(); broadcastChanges();
            return;
        }
        super.clicked(slot, button, action, player); refresh(); broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (owner == null || !stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        // Shift-clicking an inventory or hotbar slot deposits the whole stack. The slot is cleared
        // only when the deposit succeeds.
        if (index >= 10 && index < FIRST) {
            ItemStack source = getSlot(index).getItem(); ItemStack before = source.copy();
            if (HandWorkshop.deposit(owner, source)) {getSlot(index).set(ItemStack.EMPTY); refresh(); return before;}
            return ItemStack.EMPTY;
        }
        // Furnace stacks move into slots 10 to 45, filling from the end.
        if (index >= FURNACE) {
            ItemStack source = getSlot(index).getItem(); ItemStack before = source.copy();
            if (!moveItemStackTo(source, 10, FIRST, true)) return ItemStack.EMPTY;
            if (source.isEmpty()) getSlot(index).set(ItemStack.EMPTY); else getSlot(index).setChanged();
            return before;
        }
        // Display slots ignore shift-clicks. The result and grid slots use the normal crafting
        // behavior.
        if (screenSlot(index)) return ItemStack.EMPTY;
        return super.quickMoveStack(player, index);
    }
}
