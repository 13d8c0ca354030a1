/*
 * Lazily creates a 4096x2048 panorama texture cleared to opaque black, then fills it one
 * horizontal strip per advance call, so a full image takes 32 calls spread over frames. The strip
 * counter is shared state: ready reports completion once it reaches 32, and clear closes the view
 * and texture and resets the counter so the next view call rebuilds both.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.joml.Vector4f;

/** Atmospheric panorama accumulated strip by strip across frames. */
final class StormPanorama {
	private static final int WIDTH = 4096, HEIGHT = 2048, STRIPS = 32;
	private static GpuTexture panorama;
	private static GpuTextureView view;
	private static int strip;

	private StormPanorama() {}

	interface Strip {
		void draw(float northUV, float southUV);
	}

	static boolean ready() {
		return strip >= STRIPS;
	}

	static GpuTextureView view() {
		if (panorama == null) {
			GpuDevice device = RenderSystem.getDevice();
			panorama = device.createTexture("Architect storm panorama", 13, GpuFormat.RGBA8_UNORM, WIDTH, HEIGHT, 1, 1);
			view = device.createTextureView(panorama);
			device.createCommandEncoder().clearColorTexture(panorama, new Vector4f(0, 0, 0, 1));
		}
		return view;
	}

	static int texture() {
		view();
		return ArenaReflectionSky.glId(panorama);
	}

	static void advance(Strip storm) {
		if (ready()) return;
		view();
		try (PortGraphics.Scope ignored = PortGraphics.scope()) {
			PortGraphics.target(view, null);
			// Strip k spans clip space from -1+2k/32 to -1+2(k+1)/32; strip 0 covers -1 to
			// -0.9375, and strip 31 ends exactly at 1.
			storm.draw(-1f + 2f * strip / STRIPS, -1f + 2f * (strip + 1) / STRIPS);
			strip++;
		}
	}

	static void clear() {
		if (view != null) view.close();
		if (panorama != null) panorama.close();
		view = null;
		panorama = null;
		strip = 0;
	}
}
