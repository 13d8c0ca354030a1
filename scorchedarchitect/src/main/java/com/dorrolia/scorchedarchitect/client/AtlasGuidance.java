/*
 * Drives a client-side guide beam that curves from just in front of the player toward a target: a
 * block passed to chart, or a guidance site chosen by a quiet star atlas item after an arena is
 * won. All state is static; aim fixes origin, direction, capped length and side bend and stamps
 * start with the encounter clock, while tick expires or restarts the guide. Drawing needs two
 * calls per frame in order: render, at the after-particles stage, stores the camera matrices and
 * captures world depth, setting ready, and renderFinal consumes ready and draws the beam, orbiting
 * stars and arrowheads as quads through the atlas_guidance program. The beam fades in, unfolds
 * from a bowed stub to full length and is gone after age 120.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.item.PortItemData;
import com.dorrolia.scorchedarchitect.item.QuietStarAtlasItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client-side guide beam drawn from the player toward a charted block or an arena guidance site. */
public final class AtlasGuidance {
  /**
   * GuidanceAt stamp last handled, so one pulse starts at most one guide; MIN_VALUE means none
   * yet.
   */
  private static long seen = Long.MIN_VALUE;
  /**
   * Clock value when aim ran; MIN_VALUE means no beam, and age then returns -1.
   */
  private static long start = Long.MIN_VALUE;
  private static Vec3 origin = Vec3.ZERO;
  private static Vec3 direction = Vec3.ZERO;
  private static double distance;
  private static final PortProgram shader = PortProgram.of("atlas_guidance");
  /**
   * Captured in render and bound as the WorldDepth sampler in renderFinal.
   */
  private static final SkyDepthSnapshot depth = new SkyDepthSnapshot();
  /**
   * Backing storage reused by the BufferBuilder created on each draw.
   */
  private static final ByteBufferBuilder vertices_STORAGE = new ByteBufferBuilder(32 * 1024);
  private static BufferBuilder vertices;
  private static final Matrix4f view = new Matrix4f();
  private static final Matrix4f projection = new Matrix4f();
  private static Vec3 camera = Vec3.ZERO;
  private static Vec3 sideBend = Vec3.ZERO;
  /**
   * Set only when render captured depth for the current frame.
   */
  private static boolean ready;
  // Level a block chart was started in; null for arena guides.
  private static ClientLevel chartLevel;

  private AtlasGuidance() {}

  /**
   * Resets every piece of state, including the pulse memory, and releases the depth capture.
   */
  public static void clear() {
    chartLevel = null;
    start = Long.MIN_VALUE;
    seen = Long.MIN_VALUE;
    ready = false;
    depth.close();
  }

  public static void register() { clear(); }

  /**
   * Adds the partial tick so the beam animates smoothly between clock steps; -1 tells both render
   * methods there is nothing to draw.
   */
  public static double age(double partial) {
    return start == Long.MIN_VALUE ? -1.0
        : ClientEncounter.clock() - start + partial;
  }

  /** Points a guide beam from the player toward the given block in the current level. */
  public static void chart(BlockPos target) {
    final Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.player == null || minecraft.level == null) return;
    // Recording the level ties this chart to it; tick drops the chart when the level changes.
    chartLevel = minecraft.level;
    // Aims at the block's horizontal centre and bottom face.
    aim(minecraft, new Vec3(target.getX() + 0.5, target.getY(), target.getZ() + 0.5));
  }

  private static void aim(Minecraft minecraft, Vec3 destination) {
    // The beam starts 1.5 blocks ahead along the look vector and 0.25 below the eyes.
    origin = minecraft.player.getEyePosition()
        .add(minecraft.player.getLookAngle().scale(1.5)).add(0.0, -0.25, 0.0);
    final Vec3 raw = destination.subtract(origin);
    // The length is capped at 24 while the direction still points at the real target, so a target
    // 40 blocks away gets a 24-block beam.
    distance = Math.min(24.0, raw.length());
    direction = raw.normalize();
    start = ClientEncounter.clock();
    // The bow is 3 × max(0, -dot): a target straight behind the player bows the path 3 blocks
    // sideways, while a target anywhere in front gets none.
    sideBend = minecraft.player.getLookAngle().cross(new Vec3(0.0, 1.0, 0.0))
        .normalize().scale(Math.max(0.0, -direction.dot(minecraft.player.getLookAngle())) * 3.0);
  }

  public static void tick() {
    final Minecraft current = Minecraft.getInstance();
    // A block chart lives while its player is alive in the same level and the beam has not expired.
    if (chartLevel != null) {
      // Returning here keeps a live block chart and skips all arena handling.
      if (current.player != null && current.player.isAlive() && current.level == chartLevel
          && age(0.0) <= 120.0) return;
      chartLevel = null;
      start = Long.MIN_VALUE;
    }
    final Minecraft minecraft = Minecraft.getInstance();
    // Outside an arena, or with no living player, everything is cleared including the depth
    // capture.
    if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive()
        || !ArenaAtmosphere.inArena()) { clear(); return; }
    // Before the arena is defeated any beam stops, but the last seen pulse is kept.
    if (!ArenaAtmosphere.defeated()) { start = Long.MIN_VALUE; return; }
    // Both hands are checked; a pulse in the second hand can replace a guide started by the first.
    for (InteractionHand hand : InteractionHand.values()) {
      final ItemStack stack = minecraft.player.getItemInHand(hand);
      if (stack.getItem() instanceof QuietStarAtlasItem && PortItemData.has(stack)
          && PortItemData.read(stack).contains("GuidanceAt")) {
        final long pulse = PortItemData.read(stack).getLongOr("GuidanceAt", 0L);
        final int target = QuietStarAtlasItem.guidanceTarget(stack);
        // seen is updated even for a stale pulse, so an old stamp is never checked again.
        if (pulse != seen && target >= 0 && target < 5) {
          seen = pulse;
          // Example: pulse at game time 1000 read at 1030 gives delay 30, which starts a guide; at
          // 1050 it would be skipped.
          final long delay = minecraft.level.getGameTime() - pulse;
          // Only a pulse from the last 40 ticks starts a guide.
          if (delay >= 0L && delay <= 40L) {
            final var seat = VoyageLayout.viewerSet();
            final var point = QuietStars.guidanceSite(seat, target);
            chartLevel = null; // arena guides are bound to the arena checks above, not a level
            aim(minecraft, new net.minecraft.world.phys.Vec3(
                point.x(), point.y() + 1.0, point.z()));
          }
        }
      }
    }
    // Ends an arena guide after age 120.
    if (age(0.0) > 120.0) start = Long.MIN_VALUE;
  }

  /**
   * t runs from 0 at the origin to 1 at the capped length; the vertical hump sin(tπ)·bend is zero
   * at both ends and largest at t=0.5.
   */
  private static Vec3 point(double t, double len, double bend) {
    return origin.add(direction.scale(t * len))
        .add(0.0, Math.sin(t * Math.PI) * bend, 0.0)
        // Sideways bow, strongest when the target lies behind the player.
        .add(sideBend.scale(Math.sin(t * Math.PI)));
  }

  public static void render(PortWorldFrame frame) {
    // Skipped outside the after-particles stage and during a shader pack shadow pass.
    if (frame.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES || ShaderPackCompat.shadowPass()) {
      return;
    }
    // Cleared first so a skipped or failed frame cannot draw with a stale capture.
    ready = false;
    final double age = age(frame.getPartialTick());
    if (age < 0.0 || age > 120.0 || shader == null) return;
    camera = frame.getCamera().position();
    // The view is translated by the negated camera, so vertices can be given in world coordinates.
    view.set(WorldRenderMatrices.view()).translate((float) -camera.x, (float) -camera.y, (float) -camera.z);
    projection.set(WorldRenderMatrices.projection());
    ready = depth.captureWorld();
  }

  public static void renderFinal(float partial) {
    // Consuming the flag means each capture is drawn at most once.
    final boolean captured = ready;
    ready = false;
    final double age = age(partial);
    if (!captured || age < 0.0 || age > 120.0 || shader == null) return;
    final Minecraft minecraft = Minecraft.getInstance();
    // An arena guide stops drawing at once if the arena no longer counts as defeated.
    if (minecraft.player == null || chartLevel == null && !ArenaAtmosphere.defeated()) return;
    // The first factor's argument climbs from 0 to 1 over age 0–10 and the second's over age
    // 90–120, fading the beam in and out.
    final float alpha = (float) (CinematicMath.smooth(age / 10.0)
        * (1.0 - CinematicMath.smooth((age - 90.0) / 30.0)));
    if (alpha < 0.015F) return;
    // With distance 24 and unfold 0.5, len is 12.15 and bend 0.9; at unfold 1 the path is straight
    // and full length.
    final double unfold = CinematicMath.smooth((age - 10.0) / 40.0);
    final double len = 0.3 + (distance - 0.3) * unfold;
    final double bend = (1.0 - unfold) * 1.8;
    // Only the view is applied to vertices; the projection goes to the program as the
    // WorldProjection uniform.
    final Matrix4f mvp = view;
    RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
    shader.setSampler("WorldDepth", depth.texture());
    shader.safeGetUniform("WorldProjection").set(projection);
    shader.safeGetUniform("ScreenSize").set(main.width, main.height);
    Vec3 right = new Vec3(1.0, 0.0, 0.0), up = new Vec3(0.0, 1.0, 0.0);
    Vec3 side = direction.cross(up);
    // A vertical beam makes the cross product vanish, so the x axis is used instead.
    if (side.lengthSqr() < 1.0e-3) side = right;
    side = side.normalize();
    try (PortGraphics.Scope state = PortGraphics.scope()) {
      PortGraphics.disableDepthTest();
      // The beam neither tests against nor writes the depth buffer.
      PortGraphics.depthMask(false);
      PortGraphics.enableBlend();
      PortGraphics.defaultBlendFunc();
      PortGraphics.disableCull();
      PortGraphics.program(shader);
      vertices = new BufferBuilder(vertices_STORAGE, PrimitiveTopology.QUADS,
          DefaultVertexFormat.POSITION_TEX_COLOR);
      Vec3 prev = point(0.0, len, bend);
      // Forty segments, each drawn twice: a wide faint glow at 10% alpha and a thin core at 80%.
      for (int i = 1; i <= 40; i++) {
        Vec3 current = point(i / 40.0, len, bend);
        line(vertices, mvp, prev, current, camera, 0.035F, alpha * 0.10F);
        line(vertices, mvp, prev, current, camera, 0.008F, alpha * 0.80F);
        prev = current;
      }
      for (int i = 0; i < 5; i++) {
        double t = (i + 1) / 5.0;
        final Vec3 anchor = point(t, len, bend);
        // Stars circle the path while it unfolds and settle onto it once fully unfolded.
        final double orbit = age * 0.075 + i * Math.PI * 0.40;
        final Vec3 offset = side.scale(Math.cos(orbit) * 0.48 * (1.0 - unfold))
            .add(0.0, Math.sin(orbit) * 0.48 * (1.0 - unfold), 0.0);
        // Star size pulses between about 0.065 and 0.155.
        star(vertices, mvp, anchor.add(offset), camera,
            0.11F + (float) (0.045 * Math.sin(age * 0.12 + i)), alpha);
      }
      // Arrowheads along the path once it is mostly unfolded.
      if (unfold > 0.30) {
        // Each arrowhead is two strokes from a base 0.85 blocks back and 0.46 to either side,
        // brightening as unfold grows.
        for (double t : new double[] { 0.42, 0.72, 1.0 }) {
          final Vec3 tip = point(t, len, bend);
          final Vec3 base = tip.subtract(direction.scale(0.85));
          line(vertices, mvp, base.add(side.scale(0.46)), tip, camera, 0.045F, alpha * (float) unfold);
          line(vertices, mvp, base.subtract(side.scale(0.46)), tip, camera, 0.045F, alpha * (float) unfold);
        }
      }
      PortRenderState.draw(vertices);
    }
  }

  /**
   * Builds a camera-facing quad: a is horizontal across the view ray and b perpendicular to both,
   * with half-extents 1.7 and 2.1 times size.
   */
  private static void star(VertexConsumer consumer, Matrix4f mvp, Vec3 point, Vec3 camera,
      float size, float alpha) {
    final Vec3 to = camera.subtract(point).normalize();
    Vec3 a = to.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
    // Looking straight down or up at the star collapses a, so the x axis is used.
    if (a.lengthSqr() < 1.0e-3) a = new Vec3(1.0, 0.0, 0.0);
    Vec3 b = a.cross(to).normalize();
    final double w = size * 1.7;
    final double h = size * 2.1;
    a = a.scale(w);
    b = b.scale(h);
    // Stars use v from 2 to 3 while line quads use 0 to 1, so the two kinds of quad carry distinct
    // texture coordinates.
    vertex(consumer, mvp, point.subtract(a).subtract(b), 0.0F, 2.0F, alpha);
    vertex(consumer, mvp, point.add(a).subtract(b), 1.0F, 2.0F, alpha);
    vertex(consumer, mvp, point.add(a).add(b), 1.0F, 3.0F, alpha);
    vertex(consumer, mvp, point.subtract(a).add(b), 0.0F, 3.0F, alpha);
  }

  private static void line(VertexConsumer consumer, Matrix4f mvp, Vec3 start, Vec3 end,
      Vec3 camera, float width, float alpha) {
    // A ribbon perpendicular to both the segment and the camera ray stays facing the viewer; it is
    // skipped when the segment is zero length or points at the camera.
    Vec3 side = end.subtract(start).cross(camera.subtract(start));
    if (side.lengthSqr() < 1.0e-10) return;
    side = side.normalize().scale(width);
    vertex(consumer, mvp, start.subtract(side), 0, 0, alpha);
    vertex(consumer, mvp, start.add(side), 1, 0, alpha);
    vertex(consumer, mvp, end.add(side), 1, 1, alpha);
    vertex(consumer, mvp, end.subtract(side), 0, 1, alpha);
  }

  /**
   * Every vertex gets the same tint; only alpha differs between the beam's parts.
   */
  private static void vertex(VertexConsumer consumer, Matrix4f mvp, Vec3 pos,
      float u, float v, float alpha) {
    consumer.addVertex(mvp, (float) pos.x, (float) pos.y, (float) pos.z)
        .setUv(u, v).setColor(0.48F, 0.83F, 1.0F, alpha);
  }
}
