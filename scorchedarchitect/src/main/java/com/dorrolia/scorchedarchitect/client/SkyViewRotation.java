package com.dorrolia.scorchedarchitect.client;

import com.mojang.math.Matrix3f;
import com.mojang.math.Matrix4f;
import com.dorrolia.scorchedarchitect.legacy.LegacyMatrices;

/** Rotation part of the inverse of a view matrix. */
public final class SkyViewRotation {
    private SkyViewRotation() {}

    /**
     * Inverts the whole 4x4 view, then keeps its 3x3 part.
     */
    public static Matrix3f inverse(Matrix4f view) {
        return new Matrix3f(LegacyMatrices.inverse(view));
    }
}
