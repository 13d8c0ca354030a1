/*
 * Draws translucent warning geometry in the world for the first four visible encounter snapshots
 * whose attack is DYSON_SHELL, EXTINCTION_SPIRAL or WORLD_BREAKER, drawn only while an attack is
 * winding up or active. Each frame, render sets up blending and depth state and starts a fresh
 * quad buffer in the static BUFFER. It then picks a shape per attack: three rotating beams for the
 * spiral, two gapped arcs of tall sheets for the breaker, and gapped rings with a glowing floor
 * band for the wave. The helper methods write vertices into BUFFER, so they are only valid inside
 * render, between the buffer's creation and the single draw call.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CelestialHazards;
import com.dorrolia.scorchedarchitect.core.FragmentMotion;
import com.dorrolia.scorchedarchitect.core.HazardMath;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Wall, floor and beam telegraphs for the wave, spiral and breaker attacks. */
public final class WaveWarningRenderer {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/dyson_membrane.png");
    /**
     * Backing memory reused every frame; each frame wraps it in a new BufferBuilder.
     */
    private static final ByteBufferBuilder BUFFER_STORAGE = new ByteBufferBuilder(128 * 1024);
    private static BufferBuilder BUFFER;

    private WaveWarningRenderer() {
    }

    public static void render(final PortWorldFrame event) {
        // Frames at any other stage are ignored, so the telegraphs are drawn once per frame.
        if (event.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        final PoseStack pose = PortRenderState.pose(event);
        final Vec3 camera = event.getCamera().position();
        pose.pushPose();
        // Shifting by the negative camera position lets every vertex be given in world
        // coordinates.
        pose.translate(-camera.x, -camera.y, -camera.z);
        try {
            PortGraphics.enableDepthTest();
            // Depth is tested but not written, so the translucent layers still hide behind terrain
            // but do not block one another or anything drawn later.
            PortGraphics.depthMask(false);
            PortGraphics.enableBlend();
            PortGraphics.defaultBlendFunc();
            PortGraphics.disableCull();
            PortGraphics.positionTexColor();
            PortGraphics.texture(TEXTURE);
            // BUFFER must be assigned before any helper runs, because vertex and gradientVertex
            // write straight into it.
            BUFFER = new BufferBuilder(BUFFER_STORAGE, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            int radial = 0;
            for (final ClientEncounter.Entry view : ClientEncounter.visible()) {
                final SnapshotPacket packet = view.packet();
                // The counter goes up before the filter below, so only the first four visible
                // entries are examined, even if some of them are then skipped.
                if (++radial > 4) break;
                // The && terms bind first: an entry is skipped if its attack is none of the three,
                // its phase is not combat, it is retaliating, or the arena centre is more than 160
                // blocks from the camera.
                if (packet.attack() != Attack.DYSON_SHELL && packet.attack() != Attack.EXTINCTION_SPIRAL && packet.attack() != Attack.WORLD_BREAKER || !packet.phase().combat() || packet.retaliating() || camera.distanceToSqr(packet.arenaCenter()) > 160d * 160d) continue;
                // Negative while winding up, then counts ticks of the active part; with windup 20,
                // active 40 and attack age 10 this gives -10 (dim preview), and at age 70 it gives
                // 50, which is at least 40, so the entry is skipped.
                final double windup = view.attackAge(event.getPartialTick()) - packet.timing().windup();
                if (windup >= packet.timing().active()) continue;
                // Blend factor for gradientVertex colours: 0 gives orange, 1 gives blue-white.
                final double silver = FragmentMotion.blue(packet.phase(), packet.phaseTick());
                if (packet.attack() == Attack.EXTINCTION_SPIRAL) {
                    // Clamping to zero holds the arms at their starting angle for the whole
                    // windup.
                    final double root = CelestialHazards.spiralAngle(packet.angle(), Math.max(0.0D, windup));
                    for (int arm = 0; arm < 3; arm++) {
                        final double angle = root + arm * Math.PI * 2.0D / 3.0D;
                        // Three arms 120 degrees apart, each 4 wide from radius 4 out to the arena
                        // radius and 22 tall; alpha doubles from 0.14 to 0.28 once windup ends.
                        beam(pose, packet.anchor(), angle, 4.0D, packet.radius(), 2.0D, 22.0D, windup < 0.0D ? 0.14F : 0.28F, 1.0D);
                    }
                    continue;
                }
                if (packet.attack() == Attack.WORLD_BREAKER) {
                    for (int phase = 0; phase < 3; phase++) {
                        // Each of the three rings has its own radius; a ring is not drawn until it
                        // is at least 3 blocks out, and stops once it passes the arena radius by
                        // more than 2.
                        final double radius = CelestialHazards.breakerRadius(Math.max(0.0D, windup), phase);
                        if (radius < 3.0D || radius > packet.radius() + 2.0D) continue;
                        final double gap = CelestialHazards.breakerGapAngle(phase, packet.angle(), packet.patternSeed());
                        // Each arc spans PI minus 0.84 radians, leaving two 0.84-radian openings
                        // centred on gap and on gap plus PI.
                        final double half = 0.42D, spanAngle = Math.PI - half * 2.0D;
                        for (int arc = 0; arc < 2; arc++) {
                            final double start = gap + half + arc * Math.PI;
                            // Each arc is split into 64 flat segments so it follows the circle; u
                            // advances 1/12 per segment, so the texture runs across the arc
                            // instead of being stretched over it.
                            for (int i = 0; i < 64; i++) sheet(pose, packet.anchor(), radius, start + spanAngle * i / 64.0D, start + spanAngle * (i + 1) / 64.0D, 52.0D, 0.18F, silver, i / 12.0F, (i + 1) / 12.0F);
                        }
                    }
                    continue;
                }
                // During windup only the first ring is shown as a preview; all three appear once
                // the attack is active.
                final int maximumWaves = windup < 0.0D ? 1 : 3;
                for (int phase = 0; phase < maximumWaves; phase++) {
                    // Rings below radius 2 are skipped to avoid drawing a near-degenerate loop at
                    // the anchor.
                    final double radius = HazardMath.waveRadius(packet.radius(), Math.max(0.0D, windup), phase, packet.patternSeed());
                    if (radius < 2.0D) continue;
                    final double rootGap = HazardMath.waveAngle(packet.angle(), phase, packet.patternSeed());
                    final float intensity = windup < 0.0D ? 0.25F : 0.48F;
                    for (int sector = 0; sector < 4; sector++) {
                        // Four quarter-circle sectors, each starting GAP_HALF_ANGLE past its
                        // quarter line, so an opening of twice that angle sits on each of rootGap
                        // plus k times PI/2.
                        final double start = rootGap + sector * Math.PI / 2.0D + HazardMath.GAP_HALF_ANGLE;
                        final double span = Math.PI / 2.0D - HazardMath.GAP_HALF_ANGLE * 2.0D;
                        for (int i = 0; i < 40; i++) {
                            final double first = start + span * i / 40.0D, second = start + span * (i + 1) / 40.0D;
                            // Forty segments per sector: a 6-tall wall at the ring radius, plus a
                            // flat band from 1.6 inside to 1.6 outside the ring at 65% of the
                            // wall's alpha.
                            sheet(pose, packet.anchor(), radius, first, second, 6.0D, intensity, silver, i / 12.0F, (i + 1) / 12.0F);
                            floor(pose, packet.anchor(), radius - 1.6D, radius + 1.6D, first, second, intensity * 0.65F, silver);
                        }
                        // Angular width of the bright edge strips; dividing by the radius keeps
                        // their arc length near 0.085 blocks. At radius 10 the strip is 0.0085
                        // radians, and below radius 2 the width stops growing.
                        final double lip = 0.085D / Math.max(2.0D, radius);
                        // Edge strips use full silver and near-opaque alpha to outline both sides
                        // of each opening.
                        sheet(pose, packet.anchor(), radius, start, start + lip, 6.0D, 0.92F, 1.0D, 0.0F, 1.0F);
                        sheet(pose, packet.anchor(), radius, start + span - lip, start + span, 6.0D, 0.92F, 1.0D, 0.0F, 1.0F);
                    }
                }
            }
            // Every telegraph for every entry is drawn in this one call.
            PortRenderState.draw(BUFFER);
        } finally {
            // Runs even if building throws, so the pose push is balanced and depth writing,
            // culling and blending are restored for later rendering.
            pose.popPose();
            PortGraphics.depthMask(true);
            PortGraphics.enableCull();
            PortGraphics.disableBlend();
        }
    }

    private static void vertex(final PoseStack pose, final Vec3 origin, final double x, final double y, final double z,
                               final float u, final float v, final float alpha) {
        // The small upward offset lifts beams off the ground surface; the colour is a fixed light
        // blue, with only alpha varying.
        BUFFER.addVertex(pose.last().pose(), (float) (origin.x + x), (float) (origin.y + y + 0.035D), (float) (origin.z + z))
                .setUv(u, v).setColor(0.48F, 0.84F, 1.0F, alpha);
    }

    private static void beam(final PoseStack pose, final Vec3 origin, final double angle, final double start,
                             final double end, final double halfWidth, final double height, final float alpha,
                             final double hue) {
        // The local names are swapped against their values, but (sin, cos) is still the unit
        // direction for angle, and (rightX, rightZ) is that direction turned a quarter turn,
        // giving the sideways offset.
        final double sin = Math.cos(angle), cos = Math.sin(angle), rightX = -cos, rightZ = sin;
        // Two vertical walls, one at each side of the beam; u runs 0 to 8 along the length, and
        // alpha drops to 65% at the top edge.
        for (final int side : new int[]{-1, 1}) {
            vertex(pose, origin, sin * start + rightX * halfWidth * side, 0.0D, cos * start + rightZ * halfWidth * side, 0.0F, 1.0F, alpha);
            vertex(pose, origin, sin * end + rightX * halfWidth * side, 0.0D, cos * end + rightZ * halfWidth * side, 8.0F, 1.0F, alpha);
            vertex(pose, origin, sin * end + rightX * halfWidth * side, height, cos * end + rightZ * halfWidth * side, 8.0F, 0.0F, alpha * 0.65F);
            vertex(pose, origin, sin * start + rightX * halfWidth * side, height, cos * start + rightZ * halfWidth * side, 0.0F, 0.0F, alpha * 0.65F);
        }
        // Top cap spanning both side walls.
        vertex(pose, origin, sin * start - rightX * halfWidth, height, cos * start - rightZ * halfWidth, 0.0F, 0.0F, alpha * 0.5F);
        vertex(pose, origin, sin * end - rightX * halfWidth, height, cos * end - rightZ * halfWidth, 8.0F, 0.0F, alpha * 0.5F);
        vertex(pose, origin, sin * end + rightX * halfWidth, height, cos * end + rightZ * halfWidth, 8.0F, 1.0F, alpha * 0.5F);
        vertex(pose, origin, sin * start + rightX * halfWidth, height, cos * start + rightZ * halfWidth, 0.0F, 1.0F, alpha * 0.5F);
    }

    private static void gradientVertex(final PoseStack pose, final Vec3 origin, final double radius, final double angle,
                                       final double height, final float u, final float v, final float alpha,
                                       final double silver) {
        // Colour moves linearly from (0.98, 0.63, 0.32) at silver 0 to (0.42, 0.85, 1.0) at silver
        // 1; silver 0.5 gives about (0.70, 0.74, 0.66). The 0.04 lift keeps floor quads just above
        // the ground.
        BUFFER.addVertex(pose.last().pose(), (float) (origin.x + radius * Math.cos(angle)), (float) (origin.y + height + 0.04D),
                (float) (origin.z + radius * Math.sin(angle))).setUv(u, v)
                .setColor((float) (0.98D - 0.56D * silver), (float) (0.63D + 0.22D * silver),
                        (float) (0.32D + 0.68D * silver), alpha);
    }

    private static void sheet(final PoseStack pose, final Vec3 origin, final double radius, final double startAngle,
                              final double endAngle, final double height, final float alpha, final double silver,
                              final float u, final float uNext) {
        // A vertical quad standing on the circle between two angles, full alpha at the base and
        // 60% at the top.
        gradientVertex(pose, origin, radius, startAngle, 0.0D, u, 1.0F, alpha, silver);
        gradientVertex(pose, origin, radius, endAngle, 0.0D, uNext, 1.0F, alpha, silver);
        gradientVertex(pose, origin, radius, endAngle, height, uNext, 0.0F, alpha * 0.60F, silver);
        gradientVertex(pose, origin, radius, startAngle, height, u, 0.0F, alpha * 0.60F, silver);
    }

    private static void floor(final PoseStack pose, final Vec3 origin, final double inner, final double outer,
                              final double startAngle, final double endAngle, final float alpha, final double silver) {
        // A flat ring segment between the inner and outer radius at ground height, with texture v
        // going from 1 on the inner edge to 0 on the outer edge.
        gradientVertex(pose, origin, inner, startAngle, 0.0D, 0.0F, 1.0F, alpha, silver);
        gradientVertex(pose, origin, inner, endAngle, 0.0D, 1.0F, 1.0F, alpha, silver);
        gradientVertex(pose, origin, outer, endAngle, 0.0D, 1.0F, 0.0F, alpha, silver);
        gradientVertex(pose, origin, outer, startAngle, 0.0D, 0.0F, 0.0F, alpha, silver);
    }
}
