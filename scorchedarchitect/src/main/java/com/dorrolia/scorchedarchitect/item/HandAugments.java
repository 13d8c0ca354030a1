package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.core.HandCatalog;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.world.ArchitectHandLedger;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Server authority for the permanent augment mask on the carried Hand. */
public final class HandAugments {
    /**
     * Non-Hand stacks and missing keys read as 0; the 0xffff mask drops bits above utility 15.
     */
    public static int installed(final ItemStack stack) {
        if (!stack.is(ItemRegistry.ARCHITECTS_HAND.get())) return 0;
        final CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getIntOr("HandInstalledAugments", 0) & 0xffff;
    }

    public static void set(final ItemStack stack, final int mask) {
        if (!stack.is(ItemRegistry.ARCHITECTS_HAND.get())) return;
        // The tag is a copy, so changes apply only through the stack.set that stores a new
        // CustomData.
        final CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt("HandInstalledAugments", mask & 0xffff);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static boolean book(final ItemStack stack) {
        return stack.getItem() instanceof ArchitectHandAugmentItem;
    }

    /**
     * Indices outside 0 to 15 throw; index n is the augment whose bit is 1 << n.
     */
    public static ItemStack book(final int utility) {
        final Item item = switch (utility) {
            case 0 -> ItemRegistry.HAND_AUGMENT_SURVEYORS_EYE.get();
            case 1 -> ItemRegistry.HAND_AUGMENT_FOUNDATION.get();
            case 2 -> ItemRegistry.HAND_AUGMENT_TELEKINESIS.get();
            case 3 -> ItemRegistry.HAND_AUGMENT_FACADE.get();
            case 4 -> ItemRegistry.HAND_AUGMENT_SPAN.get();
            case 5 -> ItemRegistry.HAND_AUGMENT_STAIR.get();
            case 6 -> ItemRegistry.HAND_AUGMENT_LANTERN.get();
            case 7 -> ItemRegistry.HAND_AUGMENT_QUARRY.get();
            case 8 -> ItemRegistry.HAND_AUGMENT_SEAM.get();
            case 9 -> ItemRegistry.HAND_AUGMENT_TIMBER.get();
            case 10 -> ItemRegistry.HAND_AUGMENT_HARVEST.get();
            case 11 -> ItemRegistry.HAND_AUGMENT_RECLAIMER.get();
            case 12 -> ItemRegistry.HAND_AUGMENT_TETHER.get();
            case 13 -> ItemRegistry.HAND_AUGMENT_SKYVAULT.get();
            case 14 -> ItemRegistry.HAND_AUGMENT_CINDERSTEP.get();
            case 15 -> ItemRegistry.HAND_AUGMENT_RIFT_ASCENT.get();
            default -> throw new IllegalArgumentException("Invalid Hand augment");
        };
        return new ItemStack(item);
    }

    public static ItemStack install(final ItemStack hand, final ItemStack first, final ItemStack second) {
        // Returns EMPTY on rejection, and the input Hand is never modified. Example: a Hand with
        // mask 0b1 and books for utilities 2 and 5 yields a copy with mask 0b100101.
        if (!hand.is(ItemRegistry.ARCHITECTS_HAND.get()) || hand.getCount() != 1
                || (first.isEmpty() && second.isEmpty())) {
            return ItemStack.EMPTY;
        }
        int mask = installed(hand);
        int added = 0;
        for (final ItemStack book : new ItemStack[] {first, second}) {
            if (book.isEmpty()) continue;
            // A non-augment item or a stack of more than one book rejects the whole install.
            if (!(book.getItem() instanceof ArchitectHandAugmentItem augment) || book.getCount() != 1) {
                return ItemStack.EMPTY;
            }
            final int bit = 1 << augment.utility();
            // Rejects a utility already installed, and two books of the same utility, because
            // added is checked alongside mask.
            if (((mask | added) & bit) != 0) return ItemStack.EMPTY;
            added |= bit;
        }
        final ItemStack output = hand.copy();
        set(output, mask | added);
        return output;
    }

    public static java.util.List<ItemStack> split(final ItemStack hand) {
        final java.util.ArrayList<ItemStack> books = new java.util.ArrayList<>();
        final int mask = installed(hand);
        // Books follow the order HandCatalog.reward gives for indices 0 to 15, not bit order.
        for (int reward = 0; reward < 16; reward++) {
            final int utility = HandCatalog.reward(reward);
            if ((mask & (1 << utility)) != 0) books.add(book(utility));
        }
        return books;
    }

    public static int carried(final Player player) {
        // Creative players report all 16 bits set.
        if (player.isCreative()) return 65535;
        int mask = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            mask |= installed(player.getInventory().getItem(slot));
        }
        return mask;
    }

    public static void tick(final ServerPlayer player) {
        final ArchitectHandLedger ledger = ArchitectHandLedger.get(player.level());
        final int legacy = ledger.legacyGrants(player.getUUID());
        // Legacy grants merge into the first Hand found and are consumed only then; with no Hand
        // carried they stay in the ledger for a later tick. The inventory is marked changed and
        // the menu broadcast so the client sees the new mask.
        if (legacy != 0) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                final ItemStack hand = player.getInventory().getItem(slot);
                if (!hand.is(ItemRegistry.ARCHITECTS_HAND.get())) continue;
                set(hand, installed(hand) | legacy);
                ledger.consumeLegacyGrants(player.getUUID());
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
                break;
            }
        }
        // Runs on every call, whether or not any legacy grants were applied.
        ledger.deliverBooks(player);
    }

    private HandAugments() {}
}
