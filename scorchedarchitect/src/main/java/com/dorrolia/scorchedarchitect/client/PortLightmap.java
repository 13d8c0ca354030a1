/*
 * tint draws a fullscreen quad through the afterglow_lightmap program using PortGraphics. The quad
 * samples the source lightmap with ArenaAtmosphere.peace as a uniform and renders into a lazily
 * created 16x16 texture, which is then copied over the source. The target texture and its view
 * persist across calls; close releases them, and the next tint recreates them.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/**
 * Tints the 16x16 lightmap while in the arena: a fullscreen pass renders the
 * tinted map into a private texture, which is then copied back into the
 * source lightmap texture.
 */
public final class PortLightmap {
    private static GpuTexture target;
    private static GpuTextureView view;

    /**
     * Scratch vertex storage reused on every tint call for the four-vertex quad.
     */
    private static final ByteBufferBuilder STORAGE = new ByteBufferBuilder(1 << 8);
    private static final PortProgram PROGRAM =
        PortProgram.of("afterglow_lightmap");

    private PortLightmap() {}

    public static void tint(GpuTextureView source, boolean updated) {
        // Leaves the source untouched unless it was just updated, inArena holds and peace is above
        // 0.001.
        if (!updated || !ArenaAtmosphere.inArena()
                || ArenaAtmosphere.peace() <= 0.001) return;
        GpuDevice device = RenderSystem.getDevice();
        if (target == null) {
            // Created once, in the source's format at the lightmap's 16x16 size.
            target = device.createTexture("Architect afterglow lightmap", 10,
                source.texture().getFormat(), 16, 16, 1, 1);
            view = device.createTextureView(target);
        }
        // Set on the shared program before drawing so draw's uniform snapshot picks up this call's
        // peace value.
        PROGRAM.setSampler("Lightmap", source);
        PROGRAM.safeGetUniform("Peace").set(new float[]{(float) ArenaAtmosphere.peace()});
        // The Scope restores the caller's PortGraphics state, including output targets, after the
        // pass.
        try (PortGraphics.Scope scope = PortGraphics.scope()) {
            // Renders into the private view with no depth target, and with depth test, depth
            // writes, culling and blending all turned off.
            PortGraphics.target(view, null);
            PortGraphics.program(PROGRAM);
            PortGraphics.disableDepthTest();
            PortGraphics.depthMask(false);
            PortGraphics.disableCull();
            PortGraphics.disableBlend();
            BufferBuilder vertices = new BufferBuilder(STORAGE,
                PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
            // Corners at -1 and 1 span the whole target in clip space.
            vertices.addVertex(-1.0F, -1.0F, 0.0F); vertices.addVertex(1.0F, -1.0F, 0.0F);
            vertices.addVertex(1.0F, 1.0F, 0.0F);   vertices.addVertex(-1.0F, 1.0F, 0.0F);
            PortGraphics.draw(vertices);
        }
        // Copies the full 16x16 area back into the source at the origin, after the draw call.
        device.createCommandEncoder().copyTextureToTexture(target,
            source.texture(), 0, 0, 0, 0, 0, 16, 16);
    }

    public static void close() {
        if (view != null) view.close();
        if (target != null) target.close();
        view = null;
        target = null;
    }
}
