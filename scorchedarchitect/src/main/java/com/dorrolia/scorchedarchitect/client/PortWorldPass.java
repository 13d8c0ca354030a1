/*
 * Runs world effects in two phases of one frame-graph pass. extracts declares the pass on the main
 * target, then collects geometry through a static mesh builder and recorded draws from the world
 * hooks. executes later replays the draws, submits the frozen geometry and runs the post-depth
 * hooks. The fields carry data from extracts to executes, so extracts must come first; executes
 * does nothing when no frame was recorded. release clears that state at the end of each execute
 * and at the start of each extract.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/// <summary>Collects world effect geometry and draws during extraction, then replays them into
/// the main target when the pass executes.</summary>
final class PortWorldPass {
    /**
     * Static so renderers can reach it through geometry() without holding the pass; it is non-null
     * only inside the try block of extracts.
     */
    private static PortMesh.Builder extracting;

    private PortMesh geometry = PortMesh.EMPTY;
    private List<PortGraphics.Draw> draws = List.<PortGraphics.Draw>of();
    private PortWorldFrame frame;
    private SubmitNodeStorage nodes = new SubmitNodeStorage();

    /// Only valid while extraction is running.
    static PortMesh.Builder geometry() {
        if (extracting == null) throw new IllegalStateException("World effect outside extraction");
        return extracting;
    }

    public void extracts(LevelTargetBundle bundle, FramePass pass, LevelRenderState state) {
        // Declared before the early return below, so the pass is registered on the main target
        // even in frames where nothing is collected.
        bundle.main = pass.readsAndWrites(bundle.main);

        // Release data left over from a frame that never executed.
        release();

        var mc = Minecraft.getInstance();
        // With no level, or during a shadow pass, frame stays null after release, so the matching
        // executes returns immediately.
        if (mc.level == null || ShaderPackCompat.shadowPass()) return;
        frame = new PortWorldFrame(mc.gameRenderer.mainCamera(), state.worldPartialTicks);
        extracting = new PortMesh.Builder();
        PortGraphics.begin();
        try {
            ClientForgeEvents.world(frame);
            VoyageEffects.render(frame);
            BladeTrailRenderer.render(frame);
            // Frozen only after all three renderers have added their geometry; a failure before
            // this point leaves geometry at EMPTY.
            geometry = extracting.freeze();
            draws = PortGraphics.finish();
        } catch (RuntimeException | Error ex) {
            // Discard partially recorded draws on failure.
            PortGraphics.abort();
            throw ex;
        } finally {
            // Cleared on both success and failure, so a later geometry() call throws instead of
            // writing into a stale builder.
            extracting = null;
        }
    }

    public void executes(LevelRenderState state) {
        if (frame == null) return;
        var mc = Minecraft.getInstance();
        mc.gameRenderer.renderBuffers();
        try {
            // Order: recorded draws run first, then the frozen mesh is submitted into the node
            // storage and drawn, and only then do the hooks that need completed world depth run.
            for (var draw : draws) draw.execute();
            geometry.submit(new PoseStack(), nodes);
            PortFeaturePass.draw(nodes);
            ClientForgeEvents.completedWorldDepth(frame);
            AtlasGuidance.render(frame);
            DevouringScene.capture(frame);
        } finally {
            // Fresh node storage for each execution, so submitted nodes never carry over into the
            // next frame.
            nodes = new SubmitNodeStorage();
            release();
        }
    }

    private void release() {
        // Each recorded draw is closed before the list is dropped.
        for (var draw : draws) draw.close();
        draws = List.<PortGraphics.Draw>of();
        geometry = PortMesh.EMPTY;
        frame = null;
    }
}
