/*
 * Draws a SubmitNodeStorage's collected feature nodes straight into the main render target through
 * a private FeatureRenderDispatcher and RenderBuffers, created lazily on the first draw and
 * released by close.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

final class PortFeaturePass {

	private static RenderBuffers buffers;
	private static FeatureRenderDispatcher renderer;

	static void draw(net.minecraft.client.renderer.SubmitNodeStorage nodes) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		if (renderer == null) {
			buffers = new RenderBuffers(1);
			renderer = new FeatureRenderDispatcher(buffers, mc.getModelManager(), mc.getAtlasManager(),
					mc.font, mc.gameRenderer.gameRenderState());
		}
		var target = mc.gameRenderer.mainRenderTarget();
		// The prepared frame and the render pass both close at block exit, and the buffers end
		// their frame in finally even if rendering throws.
		try (var feature = renderer.prepareFrame(nodes);
				var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
						() -> "Architect world features", target.getColorTextureView(), java.util.Optional.empty(),
						target.getDepthTextureView(), java.util.OptionalDouble.empty())) {
			FeatureRenderDispatcher.renderAllFeatures(pass, feature);
		} finally {
			buffers.endFrame();
		}
	}

	static void close() {
		if (renderer != null) renderer.close();
		if (buffers != null) buffers.close();
		// Nulling both fields lets the next draw rebuild them.
		renderer = null;
		buffers = null;
	}

	private PortFeaturePass() {
	}
}
