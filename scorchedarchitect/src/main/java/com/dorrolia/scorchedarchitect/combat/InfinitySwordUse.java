package com.dorrolia.scorchedarchitect.combat;

/** Marks that an attack is running inside {@link #run}, so callers can check {@link #active()}. */
public final class InfinitySwordUse {
    private static final ThreadLocal<Boolean> USING = new ThreadLocal<>();
    private InfinitySwordUse() {}

    public static boolean active() { return Boolean.TRUE.equals(USING.get()); }

    /**
     * Restores the previous flag afterward so nested calls work. active() is false on other
     * threads.
     */
    public static void run(Runnable attack) {
        Boolean previous = USING.get();
        USING.set(true);
        try { attack.run(); } finally {
            if (previous == null) USING.remove();
            else USING.set(previous);
        }
    }
}
