// Stand-in for Minecraft's net.minecraft.world.entity.InterpolationHandler, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Smooths an entity's position toward a target over a number of steps. */
public class InterpolationHandler {
    protected final Entity entity;
    protected final int steps;
    protected Vec3 target;
    protected float targetYRot, targetXRot;
    protected int remaining;

    public InterpolationHandler(Entity entity) { this(entity, 3); }
    public InterpolationHandler(Entity entity, int steps) { this.entity = entity; this.steps = steps; }

    public void interpolateTo(Vec3 pos, float yRot, float xRot) {
        target = pos; targetYRot = yRot; targetXRot = xRot; remaining = steps;
        entity.onInterpolationStart(this);
    }
    public boolean hasActiveInterpolation() { return remaining > 0; }
    public Vec3 position() { return target; }
    /** Where the entity is being moved to, or null when nothing is under way. */
    public net.minecraft.core.PositionAndRotation target() {
        return target == null ? null : new net.minecraft.core.PositionAndRotation(target, Vec3.ZERO, targetYRot, targetXRot);
    }
    public void interpolate() {
        if (remaining <= 0 || target == null) return;
        double f = 1.0 / remaining;
        Vec3 p = entity.position();
        entity.setPos(p.add(target.subtract(p).scale(f)));
        remaining--;
    }
    public void cancel() { remaining = 0; }
}
