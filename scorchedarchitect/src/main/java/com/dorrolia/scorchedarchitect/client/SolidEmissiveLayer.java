/*
 * Draws a full-bright glow pass over a GeckoLib model and, for the boss entity, shapes it from the
 * boss's state. addRenderData works out a mask brightness, a heat tint, a burn overlay and a hit
 * flash once per frame and stores them on the render state. submitRenderTask reads them back and
 * queues up to three geometry submissions that redraw the model at full light in those colours.
 */
package com.dorrolia.scorchedarchitect.client;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.dorrolia.scorchedarchitect.core.PostureMath;
import com.dorrolia.scorchedarchitect.core.RageMath;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * Full-bright emissive layer: breathing while dormant, dimming during a stagger collapse,
 * a heat tint while enraged and a hit flash.
 */
public final class SolidEmissiveLayer<T extends GeoAnimatable, O, R extends GeoRenderState>
        extends GeoRenderLayer<T, O, R> {
    /**
     * Carries the Glow values from addRenderData to submitRenderTask on the same render state.
     */
    private static final DataTicket<Glow> GLOW =
            DataTickets.create("scorchedarchitect:glow", Glow.class);
    /**
     * Three packed ARGB colours for the base, heat and hit passes, plus flags that decide whether
     * the last two are drawn.
     */
    private record Glow(int mask, int heat, int hit, boolean hot, boolean flash) {}

    /**
     * Takes red, green, blue, alpha and forwards them to the alpha-first ARGB helper.
     */
    private static int argb(float red, float green, float blue, float alpha) {
        return ARGB.colorFromFloat(alpha, red, green, blue);
    }

    public SolidEmissiveLayer(GeoRenderer<T, O, R> renderer) { super(renderer); }

    @Override
    public void addRenderData(T animatable, O relatedObject, R renderState, float partialTick) {
        // These defaults give a white, fully masked glow with no heat or flash, which is what any
        // non-boss animatable gets.
        float tintG = 1.0F, tintB = 1.0F, burnStrength = 0.0F;
        float emissiveMask = 1.0F;
        float hitFlash = 0.0F;
        if (animatable instanceof ScorchedArchitectEntity boss) {
            double time = (double) boss.level().getGameTime() + partialTick;
            if (boss.dormant() && !boss.retaliating()) {
                // Incommensurate sinusoids, so the pulse slowly rephases instead of looping.
                emissiveMask = (float) (0.50 + 0.28 * Math.sin(time * 0.045)
                        + 0.09 * Math.sin(time * 0.21 + 1.3) + 0.05 * Math.sin(time * 0.53));
            }
            double collapse = boss.staggered() ? PostureMath.collapse(boss.staggerAge(partialTick)) : 0.0;
            if (collapse > 0.0) {
                // At full collapse the factor is 0.38 plus an oscillation of up to 0.26, so it
                // ranges from 0.12 to 0.64.
                emissiveMask *= (float) (1.0 - 0.62 * collapse
                        + 0.18 * collapse * Math.sin(time * 1.7)
                        + 0.08 * collapse * Math.sin(time * 4.3));
            }
            double heat = boss.enraged() ? RageMath.heat(boss.enrageAge(partialTick)) : 0.0;
            if (heat > 0.0) {
                // At heat 1, green drops to 0.52 and blue to 0.30, and burn strength pulses
                // between 0.168 and 0.28.
                tintG = (float) (1.0 - 0.48 * heat);
                tintB = (float) (1.0 - 0.70 * heat);
                burnStrength = (float) (0.28 * heat * (0.8 + 0.2 * Math.sin(time * 0.9)));
            }
            hitFlash = HitFeedback.flash(boss, ClientEncounter.clock() + partialTick);
        }
        // Each strength travels in the alpha channel. An overlay whose strength is at most 0.02 is
        // flagged off.
        renderState.addGeckolibData(GLOW, new Glow(
                argb(1.0F, tintG, tintB, emissiveMask),
                argb(1.0F, 0.30F, 0.14F, burnStrength),
                argb(1.0F, 1.0F, 1.0F, 0.60F * hitFlash),
                burnStrength > 0.02F, hitFlash > 0.02F));
    }

    @Override
    public void submitRenderTask(RenderPassInfo<R> pass, SubmitNodeCollector nodeCollector) {
        // Nothing is drawn in a shader pack's shadow pass. The check is repeated inside the queued
        // callback, which runs later.
        if (!pass.willRender() || ShaderPackCompat.shadowPass()) return;
        Glow glow = pass.renderState().getGeckolibData(GLOW);
        if (glow == null) return;
        // Base glow first, then the optional heat and hit-flash overlays.
        Identifier texture = getGeoModel().getTextureResource(pass.renderState());
        submit(pass, nodeCollector, ArchitectRenderTypes.glow(ArchitectTextures.glow(texture)),
                glow.mask(), ArchitectTextures.glow(texture));
        if (glow.hot()) submit(pass, nodeCollector, CrownRenderType.BEAM, glow.heat(), null);
        if (glow.flash()) submit(pass, nodeCollector, CrownRenderType.BEAM, glow.hit(), null);
    }

    private void submit(RenderPassInfo<R> pass, SubmitNodeCollector nodeCollector, RenderType layer,
            int color, Identifier ownedMask) {
        // Geometry is queued at order 1, and the callback later rebuilds the pose from the one it
        // is handed.
        nodeCollector.order(1).submitCustomGeometry(pass.poseStack(), layer, (pose, vertexConsumer) -> {
            if (ShaderPackCompat.shadowPass()) return;
            // Copy the submitted pose onto the pass pose stack while the model renders at full brightness.
            PoseStack poseStack = pass.poseStack();
            poseStack.pushPose();
            // The glow mask is set only around this model draw and cleared in finally, so an
            // exception cannot leave it set for later rendering.
            RigGeometry.glow(ownedMask);
            try {
                poseStack.last().set(pose);
                // 0xF000F0 is Minecraft's packed full-bright light value. The colour argument
                // carries the pass tint and strength.
                pass.renderPosed(() -> pass.model().render(
                        pass, vertexConsumer, 0xF000F0, OverlayTexture.NO_OVERLAY, color));
            } finally {
                RigGeometry.glow(null);
                poseStack.popPose();
            }
        });
    }
}
