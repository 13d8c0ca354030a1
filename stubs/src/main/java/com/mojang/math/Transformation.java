// Stand-in for Minecraft's com.mojang.math.Transformation, written from the mod's callers.
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** A model transform as one matrix. */
public final class Transformation {
    private static final Transformation IDENTITY = new Transformation(new Matrix4f());
    private final Matrix4f matrix;

    public Transformation(Matrix4fc matrix) { this.matrix = new Matrix4f(matrix); }

    public static Transformation identity() { return IDENTITY; }
    public Matrix4f getMatrix() { return new Matrix4f(matrix); }
    public Transformation compose(Transformation other) { return new Transformation(new Matrix4f(matrix).mul(other.matrix)); }
}
