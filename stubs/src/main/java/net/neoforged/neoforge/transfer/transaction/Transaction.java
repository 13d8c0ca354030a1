// Stand-in for NeoForge's net.neoforged.neoforge.transfer.transaction.Transaction, written from the mod's callers.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups changes so they apply together: handlers register undo actions, and closing without
 * commit() runs them in reverse order.
 */
public final class Transaction implements AutoCloseable {
    private final List<Runnable> rollback = new ArrayList<>();
    private boolean open = true;

    private Transaction() {
    }

    public static Transaction openRoot() {
        return new Transaction();
    }

    /** Registers how to undo a change made in this transaction. */
    public void onRollback(Runnable undo) {
        if (!open) throw new IllegalStateException("Transaction is closed");
        rollback.add(undo);
    }

    public void commit() {
        if (!open) throw new IllegalStateException("Transaction is closed");
        rollback.clear();
        open = false;
    }

    @Override
    public void close() {
        if (!open) return;
        for (int i = rollback.size() - 1; i >= 0; i--) rollback.get(i).run();
        rollback.clear();
        open = false;
    }
}
