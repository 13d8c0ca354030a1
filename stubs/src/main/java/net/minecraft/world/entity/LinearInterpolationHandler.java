// Stand-in for Minecraft's net.minecraft.world.entity.LinearInterpolationHandler, written from the mod's callers.
package net.minecraft.world.entity;

/** An interpolation handler that moves the same share of the way each step. */
public class LinearInterpolationHandler extends InterpolationHandler {
    protected LinearInterpolationHandler(Entity entity, int steps) { super(entity, steps); }
    public static LinearInterpolationHandler create(Entity entity, int steps) { return new LinearInterpolationHandler(entity, steps); }
}
