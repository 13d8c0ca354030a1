// Stand-in for Minecraft's net.minecraft.SharedConstants, written from the mod's callers.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion.Simple("26.1", 4671);

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
