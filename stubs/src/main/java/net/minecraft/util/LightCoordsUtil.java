// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil, written from the mod's callers.
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return packed >>> 4 & 15; }
    public static int sky(int packed) { return packed >>> 20 & 15; }
}
