/*
 * Draws the expanding nova shells for the primary encounter while it is in the CURSE_BROKEN phase,
 * split into two steps. capture runs at the after-particles world stage outside shadow passes and
 * stores the camera position, a view matrix, the projection and a world depth snapshot. It sets
 * the ready flag only if the depth capture succeeds. renderFinal consumes that flag, binds depth,
 * projection and screen size to the shader, and submits two quad spheres with blending on and
 * depth testing off.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.core.FinaleMath;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Submits the client-only expanding star-death shells with the captured camera matrices. */
public final class SupernovaRenderer {
	private static final PortProgram shader = PortProgram.of("supernova");
	private static final SkyDepthSnapshot depth = new SkyDepthSnapshot();
	private static final Matrix4f view = new Matrix4f();
	private static final Matrix4f projection = new Matrix4f();
	/**
	 * Shared backing memory reused by every builder; two spheres need 2 x 24 x 64 x 4 = 12288
	 * vertices.
	 */
	private static final ByteBufferBuilder vertices_STORAGE = new ByteBufferBuilder(384 * 1024);

	private static BufferBuilder vertices;
	private static boolean ready;
	private static Vec3 camera = Vec3.ZERO;

	private SupernovaRenderer() {}

	public static void clear() {
		ready = false;
		depth.close();
	}

	public static void register() {
		clear();
	}

	public static void capture(PortWorldFrame event) {
		if (event.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES || ShaderPackCompat.shadowPass()) return;
		ready = false;
		ClientEncounter.Entry entry = ClientEncounter.primary();
		if (shader == null || entry == null || entry.packet().phase() != Phase.CURSE_BROKEN) return;
		camera = event.getCamera().position();
		// Folding the negated camera position into the view matrix lets vertex emit absolute world
		// coordinates while still producing camera-relative positions.
		view.set(WorldRenderMatrices.view()).translate((float) -camera.x, (float) -camera.y, (float) -camera.z);
		projection.set(WorldRenderMatrices.projection());
		ready = depth.captureWorld();
	}

	public static void renderFinal(float partial) {
		// The flag is cleared before any early return, so one capture feeds at most one
		// renderFinal call and a frame without a fresh capture draws nothing.
		boolean captured = ready;
		ready = false;
		Minecraft mc = Minecraft.getInstance();
		if (!captured || shader == null || mc.level == null || mc.player == null) return;
		RenderTarget target = mc.gameRenderer.mainRenderTarget();
		shader.setSampler("WorldDepth", depth.texture());
		shader.safeGetUniform("WorldProjection").set(projection);
		shader.safeGetUniform("ScreenSize").set(target.width, target.height);
		try (PortGraphics.Scope ignored = PortGraphics.scope()) {
			PortGraphics.disableDepthTest(); PortGraphics.depthMask(false); PortGraphics.enableBlend();
			PortGraphics.defaultBlendFunc(); PortGraphics.disableCull(); PortGraphics.program(shader);
			ClientEncounter.Entry primary = ClientEncounter.primary();
			for (ClientEncounter.Entry entry : primary == null ? List.<ClientEncounter.Entry>of() : List.of(primary)) {
				SnapshotPacket s = entry.packet();
				if (s.phase() != Phase.CURSE_BROKEN) continue;
				// The phase tick is pushed forward by the client ticks since the snapshot arrived,
				// capped at 20, plus the partial tick, so a stalled packet stream adds at most 20
				// ticks.
				double age = EncounterPostEffects.finaleAge(s.entityUuid(), s.phaseStartTick(), s.phaseTick() + Math.min(20L, ClientEncounter.clock() - entry.receivedAt()) + partial, partial);
				double radius = FinaleMath.novaRadius(age);
				if (radius <= 0) continue;
				Vec3 c = s.anchor().add(0, RigScale.world(10.5), 0);
				// Players more than 384 blocks from the arena center get no shell; squared
				// distances avoid a square root.
				if (mc.player.position().distanceToSqr(s.arenaCenter()) > 384.0 * 384.0) continue;
				vertices = new BufferBuilder(vertices_STORAGE, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
				// The inner shell at 88% of the radius is emitted before the outer shell at full
				// radius.
				sphere(c, radius * .88, age, false); sphere(c, radius, age, true);
				PortRenderState.draw(vertices);
				FinaleAudio.visibleExplosion(s.entityUuid(), s.phaseStartTick());
			}
		}
	}

	private static void sphere(Vec3 c, double radius, double age, boolean outer) {
		// A 24 by 64 latitude/longitude grid with one quad per cell: latitude steps of pi/24 from
		// -pi/2 to pi/2, longitude steps of pi/32 around the full circle.
		for (int lat = 0; lat < 24; lat++) for (int lon = 0; lon < 64; lon++) {
			double lon0 = lon * Math.PI / 32, lon1 = (lon + 1) * Math.PI / 32;
			double lat0 = -Math.PI / 2 + lat * Math.PI / 24, lat1 = lat0 + Math.PI / 24;
			vertex(c, radius, lon0, lat0, age, outer); vertex(c, radius, lon0, lat1, age, outer);
			vertex(c, radius, lon1, lat1, age, outer); vertex(c, radius, lon1, lat0, age, outer);
		}
	}

	private static void vertex(Vec3 c, double radius, double lon, double lat, double age, boolean outer) {
		Vec3 n = new Vec3(Math.cos(lat) * Math.cos(lon), Math.sin(lat), Math.cos(lat) * Math.sin(lon));
		Vec3 p = c.add(n.scale(radius));
		// rim is 0 where the surface faces the camera and approaches 1 at the silhouette; shade
		// ripples between 0.82 and 1.0 and drifts as age grows.
		double rim = 1 - Math.abs(n.dot(camera.subtract(p).normalize())); float shade = (float) (.91 + .09 * Math.sin(lat * 13 + lon * 9 - age * .08));
		// Outer-shell alpha runs from 0.35 to 0.75 of the nova opacity toward the silhouette; the
		// inner shell takes the full opacity.
		float alpha = (float) (FinaleMath.novaOpacity(age) * (outer ? .35 + .4 * rim : 1));
		// Outer vertices are tinted blue (0.48, 0.79, 1), inner ones warm white (1, 0.96, 0.88),
		// both scaled by shade.
		vertices.addVertex(view, (float) p.x, (float) p.y, (float) p.z)
		        .setColor((outer ? .48f : 1f) * shade, (outer ? .79f : .96f) * shade, (outer ? 1f : .88f) * shade, alpha);
	}
}
