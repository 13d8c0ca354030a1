/*
 * Hooks LevelRenderer.render at its head, so WorldRenderMatrices.capture receives the view
 * rotation and projection matrices on each render call, before any level drawing happens.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.dorrolia.scorchedarchitect.client.WorldRenderMatrices;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures copies of the camera's view rotation and projection matrices at the start of level rendering.
 */
@Mixin(LevelRenderer.class)
public abstract class WorldRenderMatricesMixin {
    @Inject(method = "render", at = @At("HEAD"))
    private void architect$captureWorldView(GraphicsResourceAllocator allocator, boolean outline,
            CameraRenderState camera, GpuBufferSlice fog, Vector4f fogColor, boolean sky,
            boolean consistentDepth, CallbackInfo ci) {
        // capture receives its own Matrix4f objects, so anything it keeps is not altered when the
        // camera state's matrices are later updated.
        WorldRenderMatrices.capture(new Matrix4f(camera.viewRotationMatrix), new Matrix4f(camera.projectionMatrix));
    }

}
