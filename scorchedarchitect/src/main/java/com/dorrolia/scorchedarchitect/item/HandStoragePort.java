/*
 * Adapts a block's item storage to a small slot interface used for transfers. A Container block
 * entity is wrapped directly; otherwise the NeoForge item capability at the position is queried
 * with a null side, and null is returned if neither exists. identity exposes the underlying
 * object, so callers can tell when two ports share the same storage.
 */
package com.dorrolia.scorchedarchitect.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Minimal item-slot view used by Hand transfers. */
public interface HandStoragePort {
    /**
     * Returns the wrapped container or handler itself.
     */
    Object identity();
    int size();
    ItemStack item(int slot);
    long amount(int slot);
    /** Removes and returns up to {@code count} items from the slot. */
    ItemStack extract(int slot, int count);

    static HandStoragePort find(final ServerLevel world, final BlockPos at,
                                final BlockEntity block) {
        if (block instanceof Container c) return new HandStoragePort() {
            public Object identity() { return c; }
            public int size() { return c.getContainerSize(); }
            public ItemStack item(final int s) { return c.getItem(s); }
            public long amount(final int s) { return c.getItem(s).getCount(); }
            // setChanged is called only when something was actually removed.
            public ItemStack extract(final int s, final int n) {
                final ItemStack out = c.removeItem(s, n);
                if (!out.isEmpty()) c.setChanged();
                return out;
            }
        };
        @SuppressWarnings("unchecked")
        final ResourceHandler<ItemResource> h = world.getCapability(
                Capabilities.Item.BLOCK, at, null);
        // No capability at the position means no port.
        if (h == null) return null;
        return new HandStoragePort() {
            public Object identity() { return h; }
            public int size() { return h.size(); }
            public ItemStack item(final int s) { return h.getResource(s).toStack(); }
            // Counts come as long values, so a slot may hold more than one stack's worth.
            public long amount(final int s) { return h.getAmountAsLong(s); }
            public ItemStack extract(final int s, final int n) {
                final ItemResource resource = h.getResource(s);
                if (resource.isEmpty()) return ItemStack.EMPTY;
                // A root transaction is committed straight away, and the returned stack holds only
                // what the handler reports taken, which may be fewer than n.
                try (Transaction tx = Transaction.openRoot()) {
                    final int taken = h.extract(s, resource, n, tx);
                    tx.commit();
                    return resource.toStack(taken);
                }
            }
        };
    }
}
