// Stand-in for Minecraft's com.mojang.math.Vector3f, written from the mod's callers.
package com.mojang.math;

public class Vector3f extends org.joml.Vector3f {
    public Vector3f() {}
    public Vector3f(float x, float y, float z) { super(x, y, z); }

    public void clamp(float min, float max) {
        x = Math.max(min, Math.min(max, x));
        y = Math.max(min, Math.min(max, y));
        z = Math.max(min, Math.min(max, z));
    }
}
