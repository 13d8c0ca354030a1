package com.dorrolia.scorchedarchitect.client;

import org.joml.Matrix4f;

/** Holds copies of the last captured world view and projection matrices, ignoring shadow passes. */
public final class WorldRenderMatrices {
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();

    private WorldRenderMatrices() {
    }

    public static void capture(final Matrix4f view, final Matrix4f projection) {
        // Shadow passes render from the light, so their matrices would replace the camera's.
        if (ShaderPackCompat.shadowPass()) return;
        VIEW.set(view);
        PROJECTION.set(projection);
    }

    public static Matrix4f view() {
        // The getters return copies, so callers can change them without altering the stored
        // matrices.
        return new Matrix4f(VIEW);
    }

    public static Matrix4f projection() {
        return new Matrix4f(PROJECTION);
    }
}
