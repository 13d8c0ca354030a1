// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.math.Vector3f;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.effect.MobEffects;

/**
 * The older light texture: once a tick, updateLightTexture works out the 16x16 colours for each
 * sky and block light level from the time of day and keeps them as packed pixels.
 */
public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 0x00F000F0;
    public static final int FULL_SKY = 0x00F00000;
    public static final int FULL_BLOCK = 0x000000F0;
    private final int[] pixels = new int[256];
    private final Minecraft minecraft;
    private boolean updateLightTexture = true;
    private float blockLightRedFlicker;

    public LightTexture(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Only marks the texture for an update; Minecraft's tick also moves the random block light
     * flicker, which stays 0 here, so the factor is always 1.5.
     */
    public void tick() { updateLightTexture = true; }

    public void updateLightTexture(float partialTick) {
        if (!updateLightTexture) return;
        updateLightTexture = false;
        ClientLevel level = minecraft.level;
        if (level == null) return;
        float skyDarken = skyDarken(level);
        float sun = skyDarken * 0.95F + 0.05F;
        float water = minecraft.player != null && minecraft.player.isUnderWater() ? 1.0F : 0.0F;
        // Night vision counts fully here, whereas the game fades it out in the effect's last
        // seconds.
        float night = minecraft.player == null ? 0.0F : minecraft.player.hasEffect(MobEffects.NIGHT_VISION) ? 1.0F
            : water > 0.0F && minecraft.player.hasEffect(MobEffects.CONDUIT_POWER) ? water : 0.0F;
        Vector3f sky = new Vector3f(skyDarken, skyDarken, 1.0F);
        sky.lerp(new Vector3f(1.0F, 1.0F, 1.0F), 0.35F);
        float flicker = blockLightRedFlicker + 1.5F;
        Vector3f colors = new Vector3f();
        for (int skyIndex = 0; skyIndex < 16; ++skyIndex) {
            for (int blockIndex = 0; blockIndex < 16; ++blockIndex) {
                float skyBrightness = brightness(skyIndex) * sun;
                float blockBrightness = brightness(blockIndex) * flicker;
                float green = blockBrightness * ((blockBrightness * 0.6F + 0.4F) * 0.6F + 0.4F);
                float blue = blockBrightness * (blockBrightness * blockBrightness * 0.6F + 0.4F);
                colors.set(blockBrightness, green, blue);
                if (level.effects().forceBrightLightmap()) {
                    colors.lerp(new Vector3f(0.99F, 1.12F, 1.0F), 0.25F);
                } else {
                    Vector3f skyColor = new Vector3f(sky.x, sky.y, sky.z);
                    skyColor.mul(skyBrightness);
                    colors.add(skyColor);
                    colors.lerp(new Vector3f(0.75F, 0.75F, 0.75F), 0.04F);
                }
                colors.clamp(0.0F, 1.0F);
                if (night > 0.0F) {
                    float max = Math.max(colors.x, Math.max(colors.y, colors.z));
                    if (max > 0.0F && max < 1.0F) colors.lerp(new Vector3f(colors.x / max, colors.y / max, colors.z / max), night);
                }
                // Neither the brightness (gamma) option nor the darkness effect is applied here,
                // unlike the game.
                colors.clamp(0.0F, 1.0F);
                pixels[skyIndex * 16 + blockIndex] = 0xFF000000 | (int) (colors.z * 255.0F) << 16 | (int) (colors.y * 255.0F) << 8 | (int) (colors.x * 255.0F);
            }
        }
    }

    /** The colour (ABGR) for a sky and a block light level, as last worked out. */
    public int pixel(int sky, int block) { return pixels[sky * 16 + block]; }

    /** How dark the sky is from the time of day, rain and thunder: 0.2 at midnight to 1 at noon. */
    private static float skyDarken(ClientLevel level) {
        float time = (level.getDayTime() % 24000L) / 24000.0F - 0.25F;
        float dark = 1.0F - (float) (Math.cos(time * Math.PI * 2.0) * 2.0 + 0.2);
        dark = 1.0F - Math.max(0.0F, Math.min(1.0F, dark));
        dark *= 1.0F - level.getRainLevel(1.0F) * 5.0F / 16.0F;
        dark *= 1.0F - level.getThunderLevel(1.0F) * 5.0F / 16.0F;
        return dark * 0.8F + 0.2F;
    }

    private static float brightness(int level) {
        float f = level / 15.0F;
        return f / (4.0F - 3.0F * f);
    }

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return (packed & 0xFFFF) >> 4; }
    public static int sky(int packed) { return packed >>> 20 & 15; }
    @Override public void close() {}
}
