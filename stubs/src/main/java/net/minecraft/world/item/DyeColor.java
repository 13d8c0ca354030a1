// Stand-in for Minecraft's net.minecraft.world.item.DyeColor, written from the mod's callers.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE(0xF9FFFE), ORANGE(0xF9801D), MAGENTA(0xC74EBD), LIGHT_BLUE(0x3AB3DA), YELLOW(0xFED83D), LIME(0x80C71F), PINK(0xF38BAA),
    GRAY(0x474F52), LIGHT_GRAY(0x9D9D97), CYAN(0x169C9C), PURPLE(0x8932B8), BLUE(0x3C44AA), BROWN(0x835432), GREEN(0x5E7C16), RED(0xB02E26), BLACK(0x1D1D21);
    private final int textureDiffuseColor;
    DyeColor(int color) { this.textureDiffuseColor = color; }
    /**
     * Returns the bare RGB value here; Minecraft's adds an opaque 0xFF alpha byte.
     */
    public int getTextureDiffuseColor() { return textureDiffuseColor; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
