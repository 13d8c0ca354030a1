// Stand-in for Minecraft's com.mojang.math.Vector4f, written from the mod's callers.
package com.mojang.math;

public class Vector4f extends org.joml.Vector4f {
    public Vector4f() {}
    public Vector4f(float x, float y, float z, float w) { super(x, y, z, w); }

    public float m_123601_() { return x; }
    public float m_123615_() { return y; }
    public float m_123616_() { return z; }
    public float m_123617_() { return w; }

    /** transform(Matrix4f) */
    public void m_123607_(Matrix4f matrix) { mul(matrix); }
}
