/*
 * Offers matrix operations that work on a copy and return a new result, leaving the argument
 * untouched. The two inverses throw IllegalArgumentException when m_27657_ or m_8187_ report
 * failure.
 */
package com.dorrolia.scorchedarchitect.legacy;

import com.mojang.math.Matrix3f;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector4f;

import java.nio.FloatBuffer;

import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

/** Minimal matrix helpers. */
public final class LegacyMatrices {
    private LegacyMatrices() {}

    public static Matrix4f inverse(Matrix4f matrix) {
        Matrix4f copy = new Matrix4f(matrix);
        if (!copy.m_27657_()) throw new IllegalArgumentException("Noninvertible camera matrix");
        return copy;
    }

    public static Matrix4f translate(Matrix4f matrix, float x, float y, float z) {
        Matrix4f copy = new Matrix4f(matrix); copy.m_162199_(x, y, z); return copy;
    }

    public static Matrix4f inverseRotation(Matrix3f rotation) {
        Matrix3f copy = new Matrix3f(rotation);
        if (!copy.m_8187_()) throw new IllegalArgumentException("Noninvertible camera rotation");
        // Copy the inverted 3x3 rotation column by column into the upper-left of a 4x4 matrix.
        var buffer = BufferUtils.createFloatBuffer(9);
        copy.m_152780_(buffer);
        // Index col * 4 + row in the 16 floats mirrors col * 3 + row in the 9; for example, buffer
        // entry 5 (column 1, row 2) lands at 6. The fourth row and column stay zero except the 1
        // set next.
        float[] column = new float[16];
        for (int col = 0; col < 3; col++)
            for (int row = 0; row < 3; row++)
                column[col * 4 + row] = buffer.get(col * 3 + row);
        column[15] = 1.0F;
        Matrix4f result = new Matrix4f();
        result.m_162212_(FloatBuffer.wrap(column));
        return result;
    }

    /** Transforms a point by the matrix. */
    public static Vector3f position(Matrix4f matrix, Vector3f point) {
        Vector4f result = new Vector4f(point.x, point.y, point.z, 1.0F);
        result.m_123607_(matrix);
        // The fourth component is dropped without dividing by it.
        return new Vector3f(result.m_123601_(), result.m_123615_(), result.m_123616_());
    }
}
