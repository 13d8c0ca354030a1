// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture, written from the mod's callers.
package net.minecraft.client.renderer.texture;

public class OverlayTexture implements AutoCloseable {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(0, WHITE_OVERLAY_V);
    /** NO_OVERLAY */
    public static final int f_118083_ = NO_OVERLAY;

    public static int pack(int u, int v) { return u | v << 16; }
    public static int u(float value) { return (int) (value * 15.0F); }
    public static int v(boolean hurt) { return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V; }
    public static int pack(float u, boolean hurt) { return pack(u(u), v(hurt)); }
    /**
     * Does nothing here; the game's overlay texture closes the GPU texture it owns.
     */
    @Override public void close() {}
}
