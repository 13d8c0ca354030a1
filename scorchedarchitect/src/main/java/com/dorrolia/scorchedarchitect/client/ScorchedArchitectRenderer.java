/*
 * GeckoLib renderer for the boss entity. It scales the model by 1.65, adds an emissive layer and
 * draws with a cutout render type. Before each render pass, bones are posed from the
 * ArchitectPoseFrame stored in the render state. The renderer also turns off the hurt overlay and
 * the death rotation, and takes its culling box from the entity.
 */
package com.dorrolia.scorchedarchitect.client;

import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

public final class ScorchedArchitectRenderer
        extends GeoEntityRenderer<ScorchedArchitectEntity, ArchitectRenderState> {
    public ScorchedArchitectRenderer(EntityRendererProvider.Context context) {
        super(context, new ScorchedArchitectModel());
        // The shadow radius is derived from RigScale.world(4.0), not set to a fixed number.
        this.shadowRadius = (float) RigScale.world(4.0);
        withScale(1.65f);
        withRenderLayer(new SolidEmissiveLayer<>(this));
    }

    @Override
    public ArchitectRenderState createRenderState(ScorchedArchitectEntity animatable, Void relatedObject) {
        return new ArchitectRenderState();
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<ArchitectRenderState> pass, BoneSnapshots snapshots) {
        // RigGeometry.own runs on every pass; when the render state carries no pose frame, the
        // snapshots stay as the model left them.
        RigGeometry.own(pass.model());
        ArchitectPoseFrame frame = pass.renderState().getGeckolibData(ScorchedArchitectModel.POSE);
        if (frame != null) {
            frame.apply(snapshots);
        }
    }

    @Override
    protected AABB getBoundingBoxForCulling(ScorchedArchitectEntity entity, float partialTicks) {
        // Culling uses the entity's own getBoundingBoxForCulling in place of the renderer default.
        return entity.getBoundingBoxForCulling();
    }

    @Override
    public int getPackedOverlay(ScorchedArchitectEntity animatable, Void relatedObject, float partialTick, float u) {
        // NO_OVERLAY means the model never shows the red hurt tint.
        return OverlayTexture.NO_OVERLAY;
    }

    @Override
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        // Zero rotation keeps the model from tipping over on death.
        return 0;
    }

    @Override
    public RenderType getRenderType(ArchitectRenderState renderState, Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }
}
