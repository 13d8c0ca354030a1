// Stand-in for NeoForge's net.neoforged.neoforge.transfer.ResourceHandler, written from the mod's callers.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Slots of resources (such as items) that may be read and extracted inside a transaction. */
public interface ResourceHandler<T> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);

    /** Takes up to amount of the resource from the slot; returns how much was taken. */
    int extract(int index, T resource, int amount, Transaction transaction);
}
