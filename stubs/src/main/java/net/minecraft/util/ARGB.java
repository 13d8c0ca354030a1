// Stand-in for Minecraft's net.minecraft.util.ARGB, written from the mod's callers.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}

    public static int color(int a, int r, int g, int b) { return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255); }
    public static int as8BitChannel(float v) { return (int) Math.floor(v * 255.0F); }
    public static int colorFromFloat(float a, float r, float g, float b) {
        return color(as8BitChannel(a), as8BitChannel(r), as8BitChannel(g), as8BitChannel(b));
    }
    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 255; }
    public static int green(int c) { return c >> 8 & 255; }
    public static int blue(int c) { return c & 255; }
}
