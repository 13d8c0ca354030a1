// Stand-in for Minecraft's net.minecraft.Util, written from the mod's callers.
package net.minecraft;

import java.util.UUID;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    public static final UUID f_137441_ = NIL_UUID;

    private Util() {
    }
}
