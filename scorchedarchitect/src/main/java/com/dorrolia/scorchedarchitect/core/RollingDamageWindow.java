package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayDeque;

/**
 * The shared damage budget: at most {@code cap} accepted over any rolling 20 server ticks, across
 * every part, attacker and damage type.
 */
public final class RollingDamageWindow {
    /** An entry recorded at tick t still counts at ticks t to t + 19. */
    public static final int TICKS = 20;

    /** The saved form: parallel arrays of entry ticks and accepted amounts, oldest first. */
    public record Snapshot(long[] ticks, double[] amounts) {}

    private record Entry(long tick, double amount) {}

    private final double cap;
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();

    public RollingDamageWindow(double cap) {
        // NaN and non-positive caps would accept nothing or everything; the config floor is 1.
        if (!(cap > 0.0)) throw new IllegalArgumentException("Invalid damage cap");
        this.cap = cap;
    }

    public double cap() { return cap; }

    /**
     * Accepts as much of {@code amount} as the budget left at {@code tick} allows and records it.
     * Returns the accepted part, 0 when the budget is spent; NaN, zero and negative amounts are
     * refused and not recorded.
     */
    public double accept(long tick, double amount) {
        if (!(amount > 0.0)) return 0.0;
        double accepted = Math.min(amount, Math.max(0.0, cap - used(tick)));
        if (accepted <= 0.0) return 0.0;
        entries.addLast(new Entry(tick, accepted));
        return accepted;
    }

    /** Accepted damage still inside the window at {@code tick}. Expired entries are dropped. */
    public double used(long tick) {
        expire(tick);
        double sum = 0.0;
        // Entries from ticks after this one (a clock that went backwards) still count.
        for (Entry e : entries) sum += e.amount;
        return sum;
    }

    public void clear() { entries.clear(); }

    public Snapshot snapshot(long tick) {
        expire(tick);
        long[] ticks = new long[entries.size()];
        double[] amounts = new double[entries.size()];
        int i = 0;
        for (Entry e : entries) {
            ticks[i] = e.tick;
            amounts[i++] = e.amount;
        }
        return new Snapshot(ticks, amounts);
    }

    /**
     * Replaces the history with a saved one. Entries already expired at {@code now} are dropped,
     * entries from the future are moved to {@code now} so they cannot outlive the window, and the
     * sum is trimmed to the cap. Mismatched arrays keep only their common length.
     */
    public void restore(Snapshot snapshot, long now) {
        entries.clear();
        if (snapshot == null || snapshot.ticks() == null || snapshot.amounts() == null) return;
        int n = Math.min(snapshot.ticks().length, snapshot.amounts().length);
        double total = 0.0;
        for (int i = 0; i < n; i++) {
            long tick = Math.min(now, snapshot.ticks()[i]);
            double amount = Math.min(snapshot.amounts()[i], cap - total);
            if (now - tick >= TICKS || !(amount > 0.0)) continue;
            entries.addLast(new Entry(tick, amount));
            total += amount;
        }
    }

    private void expire(long tick) {
        entries.removeIf(e -> tick - e.tick >= TICKS);
    }
}
