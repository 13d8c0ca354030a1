/*
 * Tests Better Combat's oriented hand box against an AABB through reflection, using
 * SwingIntersection for the overlap math. On the first call it finds the filter's declared "obb"
 * field and that box's public center, extent and three axis fields, then keeps the handles in
 * static fields. Each call reads those Vec3 values, converts them, and returns true or false. Any
 * reflective or runtime failure sets a permanent flag, logs one warning and returns null, so
 * callers keep the native collision.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.core.SwingIntersection;

import java.lang.reflect.Field;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Reads Better Combat's oriented hand box by reflection; returns null when that is not possible. */
public final class BetterCombatHandCollision {
    /**
     * These handles are resolved from the class of the first filter seen and reused for every
     * later filter.
     */
    private static Field box;
    private static Field center;
    private static Field extent;
    private static Field axisX;
    private static Field axisY;
    private static Field axisZ;
    /**
     * This flag is never cleared, so after one failure every call returns null at once.
     */
    private static boolean unavailable;

    private BetterCombatHandCollision() {}

    public static Boolean intersects(Object filter, AABB bounds) {
        if (unavailable) return null;
        try {
            if (box == null) {
                box = filter.getClass().getDeclaredField("obb");
                box.setAccessible(true);
                Class<?> obb = box.getType();
                center = obb.getField("center");
                extent = obb.getField("extent");
                axisX = obb.getField("axisX");
                axisY = obb.getField("axisY");
                axisZ = obb.getField("axisZ");
            }
            Object obb = box.get(filter);
            return SwingIntersection.intersects(vector(center.get(obb)), vector(extent.get(obb)),
                vector(axisX.get(obb)), vector(axisY.get(obb)), vector(axisZ.get(obb)),
                new SwingIntersection.V(bounds.minX, bounds.minY, bounds.minZ),
                new SwingIntersection.V(bounds.maxX, bounds.maxY, bounds.maxZ));
        } catch (ReflectiveOperationException | RuntimeException ex) {
            unavailable = true;
            ScorchedArchitectMod.LOGGER.warn("Better Combat hand geometry bridge unavailable; keeping its native collision", ex);
            return null;
        }
    }

    private static SwingIntersection.V vector(Object value) {
        Vec3 v = (Vec3) value;
        return new SwingIntersection.V(v.x, v.y, v.z);
    }
}
