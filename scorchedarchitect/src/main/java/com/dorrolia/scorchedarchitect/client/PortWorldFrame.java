package com.dorrolia.scorchedarchitect.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/// <summary>Camera and partial tick of the world frame being extracted.</summary>
public record PortWorldFrame(Camera camera, float partial) {
    public enum Stage {
        AFTER_PARTICLES
    }

    /**
     * Always AFTER_PARTICLES, the only stage, so renderers that check the stage always proceed.
     */
    public Stage getStage() {
        return Stage.AFTER_PARTICLES;
    }

    public Camera getCamera() {
        return camera;
    }

    public float getPartialTick() {
        return partial;
    }

    /**
     * Culling uses the camera's own frustum.
     */
    public Frustum getFrustum() {
        return camera.getCullFrustum();
    }

    /// Always an identity transform; callers apply explicit world translations.
    public Matrix4f getPoseStack() {
        return new Matrix4f();
    }
}
