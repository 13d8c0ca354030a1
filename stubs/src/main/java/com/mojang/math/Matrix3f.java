// Stand-in for Minecraft's com.mojang.math.Matrix3f, written from the mod's callers.
package com.mojang.math;

import java.nio.FloatBuffer;

public class Matrix3f extends org.joml.Matrix3f {
    public Matrix3f() {}
    public Matrix3f(Matrix3f other) { super(other); }
    public Matrix3f(org.joml.Matrix4fc other) { super(other); }

    /** invert(): false when the matrix cannot be inverted. */
    public boolean m_8187_() {
        float det = determinant();
        if (det == 0F || Float.isNaN(det)) return false;
        invert();
        return true;
    }

    /** store(FloatBuffer), column major. */
    public void m_152780_(FloatBuffer buffer) { get(buffer.position(), buffer); }
}
