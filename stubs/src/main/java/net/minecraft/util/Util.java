// Stand-in for Minecraft's net.minecraft.util.Util, written from the mod's callers.
package net.minecraft.util;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {}

    public static final UUID NIL_UUID = new UUID(0L, 0L);
    public static final UUID f_137441_ = NIL_UUID;
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Background");
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
