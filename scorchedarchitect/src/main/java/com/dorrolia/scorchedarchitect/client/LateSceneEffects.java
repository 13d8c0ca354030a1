/*
 * Collects soft-type draws during the view and submits them together in flush. defer bakes the
 * current model-view into each entry's pose, so flush sets the model-view to identity to avoid
 * applying it twice. It then draws all entries through PortFeaturePass and empties the queue even
 * if drawing throws.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4fStack;

/** Soft effects deferred to one shared submit at the end of the view. */
public final class LateSceneEffects {
    private record Entry(RenderType type, PoseStack pose,
                         BiConsumer<PoseStack.Pose, VertexConsumer> draw) {}

    private static final List<Entry> pending = new ArrayList<>();

    private LateSceneEffects() {}

    static boolean defer(RenderType type, PoseStack.Pose transform,
                         BiConsumer<PoseStack.Pose, VertexConsumer> draw) {
        // Returns false, so the caller draws immediately, for non-soft types, when composites are
        // off, or while a shader pack or its shadow pass is active.
        if (!CrownRenderType.isSoft(type) || !EntitySkyBridge.composites() ||
                ShaderPackCompat.active() || ShaderPackCompat.shadowPass()) return false;
        // Bake the current model-view into the pose; flush draws with an identity stack.
        PoseStack pose = new PoseStack();
        pose.mulPose(RenderSystem.getModelViewStack());
        pose.mulPose(transform.pose());
        pending.add(new Entry(type, pose, draw));
        return true;
    }

    public static void clear() { pending.clear(); }

    public static void flush() {
        if (pending.isEmpty()) return;
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        for (Entry entry : pending) {
            // Entries are ordered by TelegraphRenderTypes.order for their render type.
            nodes.order(TelegraphRenderTypes.order(entry.type()))
                    .submitCustomGeometry(entry.pose(), entry.type(), entry.draw()::accept);
        }
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.identity();
        try {
            PortFeaturePass.draw(nodes);
        } finally {
            // Popping in finally restores the caller's model-view, and the queue clears even if a
            // draw fails.
            stack.popMatrix();
            pending.clear();
        }
    }
}
