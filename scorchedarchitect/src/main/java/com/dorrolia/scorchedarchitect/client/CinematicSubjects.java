/*
 * Draws a cinematic view made of a terrain mesh and the render states of the scene's subjects,
 * using its own projection and rotation instead of the world camera. Calling capture first
 * snapshots the subject states and bakes the terrain mesh into static fields. Calling render then
 * draws that snapshot into the main render target. While render runs, the shared rendering flag
 * makes subjectType replace each entity render type's pipeline with a cached one that uses the
 * cinematic shader. register drops the cached pipelines, the snapshot and the projection buffer,
 * so capture must run again before the next render draws anything.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Terrain plus every body captured for a cinematic. */
public final class CinematicSubjects {
    /**
     * True only inside render's try block; subjectType checks it so entity types are swapped only
     * for cinematic draws and passed through unchanged otherwise.
     */
    private static boolean rendering;
    /**
     * Keyed by identity, so every distinct RenderType instance gets its own pipeline even when two
     * instances look equal.
     */
    private static final Map<RenderType, RenderPipeline> TYPES = new IdentityHashMap<>();
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/sundering_white.png");
    private static final Identifier PROGRAM = Identifier.fromNamespaceAndPath("scorchedarchitect", "port/cinematic_entity");
    /**
     * Collects submissions during one render; render replaces it in its finally block, so nothing
     * submitted carries over to the next frame even when drawing throws.
     */
    private static SubmitNodeStorage NODES = new SubmitNodeStorage();
    /**
     * Created lazily by render and closed by register.
     */
    private static ProjectionMatrixBuffer projectionBuffer;
    private static List<EntityRenderState> subjects = List.of();
    private static PortMesh terrain = PortMesh.EMPTY;

    private CinematicSubjects() {
    }

    public static boolean isRendering() {
        return rendering;
    }

    /**
     * Resets all cached state. Pipeline names also restart from index 0, because they are numbered
     * by the map size.
     */
    public static void register() {
        TYPES.clear();
        subjects = List.of();
        terrain = PortMesh.EMPTY;
        if (projectionBuffer != null) projectionBuffer.close();
        projectionBuffer = null;
    }

    /**
     * Extracts render states at the given partial tick. A UUID set keeps each entity to one state.
     * The actor player is added only when it is not already among the devouring subjects.
     */
    public static void capture(java.util.UUID actor, Vec3 camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            subjects = List.of();
            terrain = PortMesh.EMPTY;
            return;
        }
        java.util.ArrayList<EntityRenderState> list = new java.util.ArrayList<>();
        java.util.HashSet<java.util.UUID> seen = new java.util.HashSet<>();
        for (Entity entity : DevouringEntities.subjects()) {
            if (!entity.isRemoved() && seen.add(entity.getUUID())) {
                list.add(mc.getEntityRenderDispatcher().extractEntity(entity, partial));
            }
        }
        for (var player : mc.level.players()) {
            if (player.getUUID().equals(actor) && seen.add(actor)) {
                list.add(mc.getEntityRenderDispatcher().extractEntity(player, partial));
            }
        }
        for (EntityRenderState state : list) {
            // Packs full block and sky light into every state, so subjects render at maximum
            // brightness whatever the world lighting.
            state.lightCoords = 0xF000F0;
        }
        subjects = List.copyOf(list);
        PortMesh.Builder builder = new PortMesh.Builder();
        DevouringScene.terrain(new PoseStack(), camera,
                builder.getBuffer(net.minecraft.client.renderer.rendertype.RenderTypes.entityCutout(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS)));
        // Freezes the terrain written into the builder's block-atlas cutout buffer into the mesh
        // that render later submits.
        terrain = builder.freeze();
    }

    /**
     * Returns the original unchanged outside render. Inside render it keeps the original's name,
     * dynamic transforms, scissor state and textures, and swaps in only the pipeline.
     */
    public static PreparedRenderType subjectType(RenderType type, PreparedRenderType original) {
        if (!rendering) return original;
        RenderPipeline pipeline = TYPES.computeIfAbsent(type, t -> RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withLocation(Identifier.fromNamespaceAndPath("scorchedarchitect", "pipeline/cinematic_subject_" + TYPES.size()))
                .withVertexShader(PROGRAM).withFragmentShader(PROGRAM).withVertexBinding(0, t.format())
                .withPrimitiveTopology(t.primitiveTopology()).withCull(false)
                .withColorTargetState(new com.mojang.renderpearl.api.pipeline.ColorTargetState(BlendFunction.TRANSLUCENT))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true)).build());
        return new PreparedRenderType(original.name(), pipeline, null, original.dynamicTransforms(), original.scissorState(), original.textures());
    }

    /**
     * Positions are drawn relative to camera: an entity state at x=105 seen from camera x=100 is
     * submitted at offset 5.
     */
    public static void render(java.util.UUID actor, Vec3 camera, Matrix3f rotation, Matrix4f projection, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (projectionBuffer == null) projectionBuffer = new ProjectionMatrixBuffer("Architect cinematic subjects");
        // The previous projection and its type are saved so the finally block can restore the
        // world camera's projection after this draw.
        GpuBufferSlice previousProjection = RenderSystem.getProjectionMatrixBuffer();
        com.mojang.blaze3d.ProjectionType previousType = RenderSystem.getProjectionType();
        org.joml.Matrix4fStack model = RenderSystem.getModelViewStack();
        model.pushMatrix();
        model.identity();
        // Multiplying the identity by the inverse of rotation turns camera-relative offsets into
        // view space for this shot.
        model.mul(new Matrix4f(new Matrix3f(rotation).invert()));
        rendering = true;
        try {
            RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(projection), com.mojang.blaze3d.ProjectionType.PERSPECTIVE);
            // Depth is reset so the cinematic view does not test against depth left by the world
            // render.
            RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(mc.gameRenderer.mainRenderTarget().getDepthTexture(), 0.0);
            PoseStack pose = new PoseStack();
            terrain.submit(pose, NODES);
            var cameraState = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
            for (EntityRenderState state : subjects) {
                mc.getEntityRenderDispatcher().submit(state, cameraState,
                        state.x - camera.x, state.y - camera.y, state.z - camera.z, pose, NODES);
            }
            PortFeaturePass.draw(NODES);
        } finally {
            NODES = new SubmitNodeStorage();
            rendering = false;
            model.popMatrix();
            // The previous projection is restored only when one existed before this call.
            if (previousProjection != null) RenderSystem.setProjectionMatrix(previousProjection, previousType);
        }
    }
}
