/*
 * Builds the pedestal's container menu from thirteen container slots followed by 27 main-inventory
 * and 9 hotbar slots. Container slot 0 is the core, and slots 1 onward each take one ingredient of
 * the attunement plan captured at construction. The rules for placing, taking and stack size read
 * that plan and the lock state. The lock comes from the ledger entry when the container is one,
 * otherwise from synced value 1. Shift-clicks send items out to the player inventory, or inward
 * through the matching ingredient slots before the core. The menu stays open only while the
 * current plan equals the captured one, and button 1 asks the ledger entry to begin the ritual.
 */
package com.dorrolia.scorchedarchitect.ritual;

import com.dorrolia.scorchedarchitect.core.AttunementRecipeRules;
import com.dorrolia.scorchedarchitect.init.SovereignMenuRegistry;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The pedestal menu: one core slot (0) and a ring of ingredient slots taken from the ordered attunement recipe,
 * followed by the player inventory.
 */
public final class SovereignPedestalMenu extends AbstractContainerMenu {
    public static final int SLOTS = 13;

    /**
     * Captured once. Ingredient slot n uses plan.get(n - 1), and stillValid compares this list
     * against the current AttunementRecipe.slots().
     */
    private final List<AttunementRecipeRules.Ingredient> plan = AttunementRecipe.slots();
    private final Container offerings;
    private final ContainerData state;

    public SovereignPedestalMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(SLOTS));
    }

    public SovereignPedestalMenu(int id, Inventory inventory, Container container) {
        super(SovereignMenuRegistry.PEDESTAL.get(), id);
        // checkContainerSize rejects containers with fewer than SLOTS slots, so container indices
        // 0 to 12 below exist.
        checkContainerSize(container, SLOTS);
        offerings = container;
        // A ledger entry supplies its own data, so reopening the pedestal shows the same state.
        state = container instanceof SovereignPedestalLedger.Entry entry
                ? entry.menuData()
                : new net.minecraft.world.inventory.SimpleContainerData(3);
        // Three synced values: index 0 is read by prepared(), index 1 by the fallback lock check,
        // and index 2 by ritualAge().
        addDataSlots(state);
        // Paired with stopOpen in removed().
        container.startOpen(inventory.player);

        // Ingredient slots sit at the recipe layout positions; inactive slots are pushed far off-panel.
        final int[][] ring = AttunementRecipeRules.layout(plan.size());
        // Slot 0 is the core at (112, 60), and slot i for 1 ≤ i ≤ plan.size() takes ring[i - 1].
        // For example, with a 4-ingredient plan, slots 5 to 12 sit at (-10000, -10000) and report
        // inactive.
        for (int i = 0; i < SLOTS; i++) {
            // Copied to a final local so the anonymous slot can capture the index.
            final int altar = i;
            boolean active = i <= plan.size();
            int sx = i == 0 ? 112 : active ? ring[i - 1][0] : -10000;
            int sy = i == 0 ? 60 : active ? ring[i - 1][1] : -10000;
            addSlot(new Slot(container, i, sx, sy) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return !locked() && fits(altar, stack);
                }

                @Override
                public boolean isActive() {
                    return altar <= plan.size();
                }

                @Override
                public boolean mayPickup(Player player) {
                    return !locked();
                }

                @Override
                public int getMaxStackSize() {
                    // Ingredient slots cap at the ingredient's amount, while the core and inactive
                    // slots hold one item.
                    return limit(altar);
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    return limit(altar);
                }
            });
        }
        // Inventory indices 9 to 35 become menu slots 13 to 39, and the hotbar (inventory 0 to 8)
        // follows as menu slots 40 to 48.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, 40 + col * 18, 154 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 40 + col * 18, 212));
        }
    }

    /**
     * Static check that needs no menu. The core takes any non-empty stack, and slot n asks
     * AttunementRecipe.accepts with n - 1, without the plan-size bound that fits applies.
     */
    public static boolean accepts(int altar, ItemStack stack) {
        return !stack.isEmpty() && (altar == 0 || AttunementRecipe.accepts(altar - 1, stack));
    }

    private boolean fits(int altar, ItemStack stack) {
        return !stack.isEmpty() && (altar == 0
                || altar <= plan.size() && AttunementRecipe.matches(plan.get(altar - 1), stack));
    }

    private int limit(int altar) {
        // Example: if the first ingredient's amount is 4, slot 1 holds at most 4, while slot 0 or
        // an index beyond the plan gives 1.
        return altar >= 1 && altar <= plan.size() ? plan.get(altar - 1).amount() : 1;
    }

    /** Number of active ingredient slots. */
    public int active() {
        return plan.size();
    }

    /** The ordered ingredient bound to one active ingredient slot. */
    public AttunementRecipeRules.Ingredient offering(int altar) {
        // Expects altar from 1 to active(); 0 or a larger index makes List.get throw.
        return plan.get(altar - 1);
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the recipe plan differs from the one it was opened with.
        return plan.equals(AttunementRecipe.slots()) && offerings.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        offerings.stopOpen(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks are refused entirely while the ritual is locked.
        if (locked() || index < 0 || index >= slots.size() || !stillValid(player)) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Container slots empty toward the player inventory, filling from the last menu slot (the
        // hotbar end) first because of the reverse flag.
        if (index < SLOTS) {
            if (!moveItemStackTo(stack, SLOTS, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!offer(stack)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved ends the caller's repeated quick-move loop, and a
        // non-empty copy tells it that items were transferred.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return copy;
    }

    /** Shift-click moves the stack into every ingredient slot it matches, in order. */
    private boolean offer(ItemStack stack) {
        // candidate records whether any ingredient matched. When one did but every such slot was
        // full, offer returns false instead of trying the core.
        boolean candidate = false;
        boolean moved = false;
        // Stops once the stack is spent. Each matching slot takes at most its own limit, so a
        // large stack spreads across several matching slots in order.
        for (int altar = 1; altar <= plan.size() && !stack.isEmpty(); altar++) {
            if (AttunementRecipe.matches(plan.get(altar - 1), stack)) {
                candidate = true;
                int before = stack.getCount();
                moveItemStackTo(stack, altar, altar + 1, false);
                moved |= stack.getCount() != before;
            }
        }
        // Items matching no ingredient go to the core slot.
        return candidate ? moved : moveItemStackTo(stack, 0, 1, false);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only button id 1 acts, and only for ledger-backed pedestals; entry.begin decides whether
        // the ritual starts.
        return id == 1 && stillValid(player)
                && !locked()
                && offerings instanceof SovereignPedestalLedger.Entry entry && entry.begin(player);
    }

    public boolean locked() {
        // A ledger entry's own lock wins. A plain container, like the one from the two-argument
        // constructor, falls back to synced value 1.
        return offerings instanceof SovereignPedestalLedger.Entry entry
                ? entry.locked() : state.get(1) != 0;
    }

    public int prepared() {
        return state.get(0);
    }

    public int ritualAge() {
        return state.get(2);
    }

    public int filled() {
        int count = 0;
        // Counts every container slot, the core and inactive ones included, so the result ranges
        // from 0 to 13.
        for (int i = 0; i < SLOTS; i++) {
            if (!offerings.getItem(i).isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
