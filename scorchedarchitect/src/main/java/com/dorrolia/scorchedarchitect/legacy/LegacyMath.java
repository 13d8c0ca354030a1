/*
 * Holds a static distance helper for boxes and points.
 */
package com.dorrolia.scorchedarchitect.legacy;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LegacyMath {
    private LegacyMath() {}

    /** Squared distance from the point to the nearest point of the box. */
    public static double distanceSquared(AABB box, Vec3 point) {
        // Each axis gap is the largest of 0, f_82288_ - x and x - f_82291_. With those at 0 and 1
        // and x = 3, the gap is 2 and adds 4; a point inside the box gives 0.
        double x = Math.max(0.0D, Math.max(box.f_82288_ - point.f_82479_, point.f_82479_ - box.f_82291_));
        double y = Math.max(0.0D, Math.max(box.f_82289_ - point.f_82480_, point.f_82480_ - box.f_82292_));
        double z = Math.max(0.0D, Math.max(box.f_82290_ - point.f_82481_, point.f_82481_ - box.f_82293_));
        return x * x + y * y + z * z;
    }
}
