// Stand-in for GeckoLib's com.geckolib.util.RenderUtil, written from the mod's callers.
package com.geckolib.util;

import com.geckolib.cache.model.cuboid.GeoCube;
import org.joml.Vector3f;

public final class RenderUtil {
    private RenderUtil() {}

    /** A flat cube with a negative size has its normal flipped back along the flat axis. */
    public static void fixInvertedFlatCube(GeoCube cube, Vector3f normal) {
        if (normal.x < 0 && (cube.size().y == 0 || cube.size().z == 0)) normal.mul(-1, 1, 1);
        if (normal.y < 0 && (cube.size().x == 0 || cube.size().z == 0)) normal.mul(1, -1, 1);
        if (normal.z < 0 && (cube.size().x == 0 || cube.size().y == 0)) normal.mul(1, 1, -1);
    }
}
