/*
 * Adds a frame-graph pass that draws the custom sky in the two arena dimensions. While the graph
 * is being built, add records the sky draws between PortGraphics.begin and finish and keeps them
 * in the static pending list. It then registers a pass that reads and writes the main target, runs
 * those draws, and releases them. Each call first releases any draws still held from a previous
 * call.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.material.FogType;

public final class PortSkyPass {
    private static final AshenSkyEffects SUMMIT = new AshenSkyEffects();
    private static final LegacyAshenSkyEffects LEGACY = new LegacyAshenSkyEffects();
    private static List<PortGraphics.Draw> pending = List.of();

    private PortSkyPass() {}

    /**
     * Returns false when there is no level or the dimension is not an arena. Otherwise it returns
     * true, including when the sky is suppressed and nothing is drawn.
     */
    public static boolean add(FrameGraphBuilder graph, LevelTargetBundle targets,
                              CameraRenderState cameraState) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        boolean summit = mc.level.dimension().equals(WorldContent.ARENA);
        boolean legacy = mc.level.dimension().equals(WorldContent.LEGACY_ARENA);
        if (!summit && !legacy) return false;
        // Runs before the early return below, so draws left from a pass that never executed are
        // still closed.
        release();
        // In lava or powder snow fog, or when a mob effect hides the sky, the method returns true
        // without adding a pass, so no sky is drawn.
        if (cameraState.fogType == FogType.LAVA
                || cameraState.fogType == FogType.POWDER_SNOW
                || cameraState.entityRenderState.doesMobEffectBlockSky) return true;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        PortGraphics.begin();
        try {
            if (summit) SUMMIT.renderSky(mc.level, (int) mc.level.getGameTime(), partial,
                    mc.gameRenderer.mainCamera(), WorldRenderMatrices.projection(), false, () -> {});
            else LEGACY.renderSky(mc.level, (int) mc.level.getGameTime(), partial,
                    mc.gameRenderer.mainCamera(), WorldRenderMatrices.projection(), false, () -> {});
            pending = PortGraphics.finish();
        } catch (RuntimeException | Error ex) { PortGraphics.abort(); throw ex; }
        FramePass pass = graph.addPass("scorchedarchitect:sky");
        targets.main = pass.readsAndWrites(targets.main);
        // The pass captures this call's list rather than reading the static field later.
        List<PortGraphics.Draw> draws = pending;
        pass.executes(() -> { try { for (PortGraphics.Draw draw : draws) draw.execute(); }
            finally { release(); } });
        return true;
    }

    private static void release() {
        for (PortGraphics.Draw draw : pending) draw.close();
        pending = List.of();
    }
}
