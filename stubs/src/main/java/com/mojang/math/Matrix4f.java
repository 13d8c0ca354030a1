// Stand-in for Minecraft's com.mojang.math.Matrix4f, written from the mod's callers.
package com.mojang.math;

import java.nio.FloatBuffer;

public class Matrix4f extends org.joml.Matrix4f {
    public Matrix4f() {}
    public Matrix4f(org.joml.Matrix4fc other) { super(other); }

    /** invert(): false when the matrix cannot be inverted. */
    public boolean m_27657_() {
        float det = determinant();
        if (det == 0F || Float.isNaN(det)) return false;
        invert();
        return true;
    }

    /** multiplyWithTranslation(x, y, z) */
    public void m_162199_(float x, float y, float z) { translate(x, y, z); }

    /** load(FloatBuffer), column major. */
    public void m_162212_(FloatBuffer buffer) { set(buffer.position(), buffer); }
}
