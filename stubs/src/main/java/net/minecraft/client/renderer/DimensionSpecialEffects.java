// Stand-in for Minecraft's net.minecraft.client.renderer.DimensionSpecialEffects, written from the mod's callers.
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

/** A dimension's sky: cloud height and how its fog colour is made. */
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

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() { super(192.0F, true); }
    }
}
