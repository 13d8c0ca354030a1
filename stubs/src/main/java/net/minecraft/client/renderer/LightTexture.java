// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture, written from the mod's callers.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;

/** The older light texture: updateLightTexture works out the sky and block colours and keeps them. */
public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 0x00F000F0;
    public static final int FULL_SKY = 0x00F00000;
    public static final int FULL_BLOCK = 0x000000F0;
    private final com.mojang.math.Vector3f colors = new com.mojang.math.Vector3f();
    private boolean updateLightTexture = true;
    private ClientLevel level;

    public void setLevel(ClientLevel level) { this.level = level; }
    public void tick() { updateLightTexture = true; }

    public void updateLightTexture(float partialTick) {
        if (!updateLightTexture || level == null) return;
        updateLightTexture = false;
        colors.set(1.0F, 1.0F, 1.0F);
        colors.clamp(0.0F, 1.0F);
    }

    public com.mojang.math.Vector3f colors() { return colors; }
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return (packed & 0xFFFF) >> 4; }
    public static int sky(int packed) { return packed >>> 20 & 15; }
    @Override public void close() {}
}
