// Stand-in for Minecraft's net.minecraft.client.renderer.DimensionSpecialEffects, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A dimension's sky: cloud height, how its fog colour is made, and NeoForge's hooks that let
 * the effects draw the sky and clouds themselves and adjust the light texture's colours.
 */
public abstract class DimensionSpecialEffects {
    private final float cloudLevel;
    private final boolean hasGround;

    protected DimensionSpecialEffects() { this(192.0F, true); }
    protected DimensionSpecialEffects(float cloudLevel, boolean hasGround) { this.cloudLevel = cloudLevel; this.hasGround = hasGround; }

    private static final DimensionSpecialEffects OVERWORLD = new OverworldEffects();

    /** The effects for a dimension type. */
    public static DimensionSpecialEffects forType(net.minecraft.world.level.dimension.DimensionType type) { return OVERWORLD; }

    public float getCloudHeight() { return cloudLevel; }
    public boolean hasGround() { return hasGround; }
    public Vec3 getBrightnessDependentFogColor(Vec3 color, float brightness) { return color; }
    public boolean isFoggyAt(int x, int y) { return false; }
    /** The End's steady light: the light texture ignores the time of day. */
    public boolean forceBrightLightmap() { return false; }

    /** True when these effects drew the sky themselves; otherwise the game draws its own. */
    public boolean renderSky(ClientLevel level, int ticks, float partial, Camera camera, Matrix4f projection,
                             boolean foggy, Runnable setupFog) { return false; }
    /** True when these effects drew the clouds themselves. */
    public boolean renderClouds(ClientLevel level, int ticks, float partial, PoseStack pose, double x, double y, double z,
                                Matrix4f projection) { return false; }
    /** Changes a light texture colour in place after the game worked it out. */
    public void adjustLightmapColors(ClientLevel level, float partial, float skyDarken, float blockLight, float skyLight,
                                     int blockIndex, int skyIndex, Vector3f colors) {}

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() { super(192.0F, true); }
    }
}
