/*
 * Shows a screen that draws black bars closing over the view from top and bottom and opening
 * again, driven by a static phase and tick count. phase starts it, update advances it each tick
 * and reopens it if it was replaced, and restore or phase 9 closes it. In phase 7 the bars close
 * over 26 ticks. Once ObservationScreen.memory() turns false, phase 8 opens them over 16 ticks and
 * then restores.
 */
package com.dorrolia.scorchedarchitect.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class StarMemoryView extends Screen {
	private static int phase;
	private static int ticks;
	StarMemoryView() { super(Component.literal("The missing stars")); }
	static void phase(int mode, int age) {
		phase = mode;
		ticks = Math.max(0, Math.min(36, age));
		Minecraft client = Minecraft.getInstance();
		if (mode == 9) {
			restore();
			return;
		}
		if (!(client.gui.screen() instanceof StarMemoryView)) client.gui.setScreen(new StarMemoryView());
	}
	static void update() {
		if (phase == 0) return;
		Minecraft client = Minecraft.getInstance();
		if (client.player == null) {
			restore();
			return;
		}
		if (phase == 7 && !ObservationScreen.memory()) { phase = 8; ticks = 0; }
		if (phase == 8 && ++ticks >= 16) { restore(); return; }
		if (phase == 7) ticks = Math.min(36, ticks + 1);
		if (!(client.gui.screen() instanceof StarMemoryView)) client.gui.setScreen(new StarMemoryView());
	}
	static void restore() {
		phase = 0;
		ticks = 0;
		Minecraft client = Minecraft.getInstance();
		if (client.gui.screen() instanceof StarMemoryView) client.gui.setScreen(null);
	}
	@Override public boolean isPauseScreen() { return false; }
	@Override public boolean shouldCloseOnEsc() { return false; }
	@Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
		// t runs from 0 to 1 while closing in phase 7 and from 1 to 0 in any other phase. open is
		// one minus the smoothstep of t, so t = 0.5 gives open = 0.5.
		double t = phase == 7 ? Math.min(1.0, (ticks + partial) / 26.0) : Math.max(0.0, 1.0 - (ticks + partial) / 16.0);
		double open = 1 - t * t * (3 - 2 * t);
		for (int x = 0; x < width; x += 4) {
			double u = 2 * (x + 2) / (double) width - 1;
			// As the bars close, the gap shrinks toward the screen edges, giving a curved lid. At
			// open 0.5 the gap is 25% of the height at the centre and about 20.6% at the edges.
			// The midline also sinks by up to 4.5% of the height.
			int gap = (int) Math.ceil(height * .5 * open * (1 - .35 * u * u * (1 - open)));
			int mid = height / 2 + (int) (height * .045 * t);
			if (t > 0) {
				g.fill(x, 0, Math.min(width, x + 4), Math.max(0, mid - gap), 0xFF060507);
				g.fill(x, Math.min(height, mid + gap), Math.min(width, x + 4), height, 0xFF060507);
			}
		}
	}
}
