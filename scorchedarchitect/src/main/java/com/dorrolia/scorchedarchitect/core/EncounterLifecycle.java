package com.dorrolia.scorchedarchitect.core;

/** Deterministic hysteresis for clearing a failed, empty encounter. */
public final class EncounterLifecycle {
    private boolean engaged; private int emptyTicks;

    /** @return true only after a real encounter has gone empty long enough to reset. */
    public boolean tick(boolean players, Phase phase, boolean enabled, int threshold) {
        // Outside combat phases nothing is counted and the counter holds its value.
        if (!phase.combat()) return false;
        if (players) { engaged = true; emptyTicks = 0; return false; }
        // An encounter no player ever entered never resets.
        if (!engaged || !enabled) return false;
        emptyTicks++;
        // Thresholds below 20 ticks are treated as 20.
        if (emptyTicks < Math.max(20, threshold)) return false;
        // Cleared before returning, so the next emptiness has to be counted from zero again.
        clear();
        return true;
    }

    public void clear() { engaged = false; emptyTicks = 0; }
    public boolean engaged() { return engaged; }
}
