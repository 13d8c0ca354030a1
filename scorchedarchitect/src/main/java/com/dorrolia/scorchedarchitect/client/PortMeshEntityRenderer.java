package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Base for entities whose visual is plain geometry: draw(..) fills a builder that is frozen into a
 *  PortMesh during state extraction and submitted each frame. */
abstract class PortMeshEntityRenderer<T extends Entity> extends EntityRenderer<T, PortMeshEntityRenderer.State> {
    /**
     * The mesh defaults to EMPTY so a state that was never extracted submits nothing.
     */
    static final class State extends EntityRenderState {
        PortMesh mesh = PortMesh.EMPTY;
    }

    protected PortMeshEntityRenderer(EntityRendererProvider.Context context) { super(context); }

    public abstract Identifier getTextureLocation(T entity);

    /** Draws the entity's geometry in the passed pose's space; blocks and items can be added through
     *  PortMesh.block(..) and PortMesh.item(..) with the same builder. */
    protected void draw(T entity, float bodyYaw, float partialTicks,
                        PoseStack module, PortVertexSource out, int packedLight) {}

    /** Geometry can opt out of shader-pack shadow passes without affecting ordinary entities. */
    protected boolean drawsInShadow() { return true; }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(T entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // A fresh builder on every extraction means the mesh is rebuilt each frame from current
        // entity data.
        PortMesh.Builder out = new PortMesh.Builder();
        // draw starts from an identity pose, so geometry is entity-local and the submit pose
        // places it. rotLerp interpolates yaw across the wrap-around.
        draw(entity, Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()),
                partialTick, new PoseStack(), out, state.lightCoords);
        state.mesh = out.freeze();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Returning here also skips super.submit, so nothing from this renderer is drawn in the
        // shadow pass.
        if (!drawsInShadow() && ShaderPackCompat.shadowPass()) return;
        // Submitted with light and overlay 0, so any -1 placeholders become 0. Light reaches the
        // geometry only as draw's packedLight.
        state.mesh.submit(pose, collector);
        super.submit(state, pose, collector, camera);
    }
}
