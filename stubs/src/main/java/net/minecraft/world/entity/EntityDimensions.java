// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity's width, height and eye height; fixed ones don't scale. */
public final class EntityDimensions {
    private final float width, height, eyeHeight;
    private final boolean fixed;
    /** Width and height under their older names. */
    public final float f_20377_, f_20378_;

    /**
     * The game's dimensions also carry attachment points for passengers, name tags and the like.
     * This stub has none of them, so scaling changes only the width, height and eye height.
     */
    public EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.fixed = fixed;
        this.f_20377_ = width;
        this.f_20378_ = height;
    }

    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, false); }
    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, true); }
    public float width() { return width; }
    public float height() { return height; }
    public float eyeHeight() { return eyeHeight; }
    public boolean fixed() { return fixed; }
    public EntityDimensions withEyeHeight(float eyeHeight) { return new EntityDimensions(width, height, eyeHeight, fixed); }
    public EntityDimensions scale(float factor) { return fixed || factor == 1.0F ? this : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false); }
    public EntityDimensions scale(float w, float h) { return fixed ? this : new EntityDimensions(width * w, height * h, eyeHeight * h, false); }
    public AABB makeBoundingBox(Vec3 pos) { return makeBoundingBox(pos.x, pos.y, pos.z); }
    public AABB makeBoundingBox(double x, double y, double z) {
        float r = width / 2.0F;
        return new AABB(x - r, y, z - r, x + r, y + height, z + r);
    }
    @Override public boolean equals(Object o) { return o instanceof EntityDimensions d && d.width == width && d.height == height && d.eyeHeight == eyeHeight && d.fixed == fixed; }
    @Override public int hashCode() { return Float.hashCode(width) * 31 + Float.hashCode(height); }
    @Override public String toString() { return "EntityDimensions[width=" + width + ", height=" + height + "]"; }
}
