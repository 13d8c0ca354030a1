/*
 * Draws a ritual scene after particles each frame: a light beam from each lit brazier to its own
 * spot on a circle at height HEIGHT, and, once sixteen are lit, a crown that assembles in timed
 * stages. render is the only entry point. It checks stage, arena, lit count, shadow pass, level
 * and distance, then pushes a camera-relative pose and sends every quad into one beam buffer. arc
 * and ring reduce to tube, which emits four quads around a segment. The static opacity is shared
 * state: render sets it from a distance fade before each group, and tube multiplies every alpha by
 * it.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CrownMotion;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The beams of the lit braziers and the crown forming above them. */
public final class VictoryRitual {
    /**
     * Y of the crown plane; both at() and the crown centre use it, so every beam target and crown
     * part lies at this height.
     */
    public static final double HEIGHT = 276.0D;
    private static final RenderType TYPE = CrownRenderType.BEAM;
    private static final AABB CROWN = new AABB(-24.0D, 274.0D, -24.0D, 25.0D, 278.0D, 25.0D);
    /**
     * Box spanning the whole scene from y 174 to 279, used to reject the frame before any per-beam
     * work.
     */
    private static final AABB RITUAL = new AABB(-74.0D, 174.0D, -74.0D, 75.0D, 279.0D, 75.0D);
    /**
     * Only meaningful during render, which assigns it before each beam or crown group; tube reads
     * it when building vertices.
     */
    private static float opacity = 1.0F;

    private VictoryRitual() {}

    public static void render(PortWorldFrame frame) {
        if (frame.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES || !ArenaAtmosphere.inArena()
                || ArenaAtmosphere.litBraziers() == 0 || ShaderPackCompat.shadowPass()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        Vec3 camera = frame.getCamera().position();
        // Render distance in chunks times 16 gives blocks, e.g. 12 chunks gives 192.
        double localDistance = minecraft.options.getEffectiveRenderDistance() * 16.0D;
        if (!visible(frame, RITUAL, camera, localDistance)) {
            return;
        }
        // Tick count plus the partial tick so rotations advance smoothly between ticks.
        double time = (double) minecraft.level.getGameTime() + frame.getPartialTick();
        PoseStack pose = PortRenderState.pose(frame);
        pose.pushPose();
        Vec3 camera2 = frame.getCamera().position();
        // Translating by the negative camera position lets every helper pass plain world
        // coordinates.
        pose.translate(-camera2.x, -camera2.y, -camera2.z);
        VertexConsumer buffer = PortWorldPass.geometry().getBuffer(TYPE);
        try {
            int lit = ArenaAtmosphere.litBraziers();
            double age = ArenaAtmosphere.brazierAge(frame.getPartialTick());
            for (int light = 0; light < lit; light++) {
                CinematicMath.Point base = CrownMotion.fire(light);
                Vec3 from = new Vec3(base.x(), base.y(), base.z());
                // Brazier k aims at the k-th of 16 evenly spaced points on a radius-21 circle;
                // e.g. k = 4 gives angle π/2 and the point (0.5, 276, 21.5).
                Vec3 to = at(21.0D, Math.PI * 2.0D * light / 16.0D, 0.0D);
                // Inflated by 2 so the box also covers tube width and the 0.45 helix sway.
                AABB bounds = new AABB(from, to).inflate(2.0D);
                if (!visible(frame, bounds, camera, localDistance)) {
                    continue;
                }
                opacity = fade(bounds, camera, localDistance);
                // Only the most recently lit brazier's beam grows, using CrownMotion.beam(age);
                // earlier beams are drawn at full length.
                double beam = light == lit - 1 ? CrownMotion.beam(age) : 1.0D;
                Vec3 end = from.lerp(to, beam);
                // Three coaxial tubes, widest with the faintest alpha (0.14, then 0.32, then the
                // full-alpha core), make a soft glow.
                tube(pose, buffer, from, end, 0.4D, 0.30F, 0.72F, 1.0F, 0.14F);
                tube(pose, buffer, from, end, 0.2D, 0.55F, 0.88F, 1.0F, 0.32F);
                tube(pose, buffer, from, end, 0.085D, 1.0F, 1.0F, 0.91F);
                Vec3 heading = to.subtract(from);
                Vec3 sideA = heading.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
                // sideA and sideB form a basis perpendicular to the beam for the helix offsets.
                Vec3 sideB = sideA.cross(heading.normalize()).normalize();
                Vec3 last = from;
                // 28 helix segments wind around the beam, covering only the part already grown.
                for (int step = 1; step <= 28; step++) {
                    double window = beam * step / 28.0D;
                    // 5π over the full path gives two and a half turns; the time term scrolls it
                    // and the light index offsets each beam's phase.
                    double phase = window * Math.PI * 5.0D - time * 0.012D + light;
                    // sin(π·window) is zero at the brazier and at the full target and peaks at
                    // 0.45 halfway, pinning the helix to the beam's ends.
                    double sway = 0.45D * Math.sin(Math.PI * window);
                    Vec3 next = from.lerp(to, window).add(sideA.scale(Math.cos(phase) * sway))
                            .add(sideB.scale(Math.sin(phase) * sway));
                    tube(pose, buffer, last, next, 0.035D, 0.37F, 0.87F, 1.0F, 1.0F);
                    last = next;
                }
                // For the newest brazier the target ornament grows in as age runs from 75 to 120;
                // e.g. age 97.5 passes 0.5 to ease. A non-positive result skips the ornament.
                double arrive = light == lit - 1 ? MotionCurves.ease((age - 75.0D) / 45.0D) : 1.0D;
                if (arrive <= 0.0D) {
                    continue;
                }
                // light·π/8 equals light·2π/16, so the ornament sits at the same point the beam
                // targets.
                double angle = light * Math.PI / 8.0D;
                ring(pose, buffer, at(21.0D, angle, 0.0D), 1.5D * arrive, 0.10D, time * 0.0008D, 1.0F, 0.95F,
                        0.72F);
                Vec3 gem = at(21.0D, angle, 0.0D);
                double petal = time * Math.PI / 1200.0D + light * Math.PI / 8.0D;
                double reach = 1.08D * arrive;
                // Four chords between points 90° apart form a square of radius reach, raised 0.03
                // above the ring and slowly turning with petal.
                for (int gemEdge = 0; gemEdge < 4; gemEdge++) {
                    double beginPetal = gemEdge * Math.PI / 2.0D + petal;
                    double endPetal = beginPetal + Math.PI / 2.0D;
                    Vec3 edgeA = gem.add(Math.cos(beginPetal) * reach, 0.03D, Math.sin(beginPetal) * reach);
                    Vec3 edgeB = gem.add(Math.cos(endPetal) * reach, 0.03D, Math.sin(endPetal) * reach);
                    tube(pose, buffer, edgeA, edgeB, 0.065D, 0.80F, 0.95F, 1.0F, 1.0F);
                }
            }
            // The crown only appears once all 16 braziers are lit.
            if (lit < 16) {
                return;
            }
            if (!visible(frame, CROWN, camera, localDistance)) {
                return;
            }
            opacity = fade(CROWN, camera, localDistance);
            double crownAge = CrownMotion.assembly(age);
            if (crownAge <= 0.0D) {
                return;
            }
            // Eight concentric radii. Ring index i begins easing in at age 120 + 18i over 130;
            // e.g. index 2 has ease input 0 at age 156 and 1 at age 286. The outer radius 23 is
            // drawn wider.
            double[] crownRings = {23.0D, 21.0D, 19.3D, 18.8D, 13.0D, 12.4D, 7.5D, 7.0D};
            for (int index = 0; index < crownRings.length; index++) {
                double radius = crownRings[index];
                double ring = MotionCurves.ease((age - 120.0D - index * 18) / 130.0D);
                if (ring > 0.0D) {
                    arc(pose, buffer, new Vec3(0.5D, HEIGHT, 0.5D), radius, radius == 23.0D ? 0.15D : 0.09D,
                            time * 0.0006D, ring, 1.0F, 0.93F, 0.72F);
                }
            }
            // Sixteen chords on radius 18.8, each from its angle to one 135° further on, grow from
            // the top end as webAge rises.
            double webAge = MotionCurves.ease((age - 270.0D) / 150.0D);
            for (int column = 0; column < 16; column++) {
                double angle = column * Math.PI / 8.0D + time * 0.0006D;
                Vec3 top = at(18.8D, angle, 0.0D);
                Vec3 bottom = at(18.8D, angle + Math.PI * 0.75D, 0.0D);
                tube(pose, buffer, top, top.lerp(bottom, webAge), 0.065D, 0.62F, 0.85F, 1.0F, 1.0F);
            }
            // 64 spikes at π/32 spacing appear in order while i < 64·crownAge, e.g. crownAge 0.5
            // shows 32; every fourth reaches 0.8 outward instead of 0.35.
            for (int i = 0; i < 64; i++) {
                if (i >= 64.0D * crownAge) {
                    break;
                }
                double angle = i * Math.PI / 32.0D;
                Vec3 base = at(22.0D, angle, 0.0D);
                Vec3 tip = at(i % 4 == 0 ? 22.8D : 22.35D, angle, 0.0D);
                tube(pose, buffer, base, tip, 0.085D, 1.0F, 0.97F, 0.80F, 1.0F);
            }
            // Each of eight struts zigzags from radius 12.3 in to 7.7 and back out to the next
            // strut's angle, turning opposite to the rings.
            double trussAge = MotionCurves.ease((age - 350.0D) / 110.0D);
            for (int strut = 0; strut < 8; strut++) {
                double angle = strut * Math.PI / 4.0D - time * 0.001D;
                Vec3 out = at(12.3D, angle, 0.05D);
                Vec3 in = at(7.7D, angle + Math.PI / 8.0D, 0.05D);
                tube(pose, buffer, out, out.lerp(in, trussAge), 0.10D, 1.0F, 0.90F, 0.65F, 1.0F);
                tube(pose, buffer, in, in.lerp(at(12.3D, angle + Math.PI / 4.0D, 0.05D), trussAge), 0.10D,
                        1.0F, 0.90F, 0.65F, 1.0F);
            }
            double gemAge = MotionCurves.ease((age - 420.0D) / 60.0D);
            if (gemAge > 0.0D) {
                ring(pose, buffer, new Vec3(0.5D, HEIGHT, 0.5D), 3.1D * gemAge, 0.22D, -time * 0.001D,
                        1.0F, 1.0F, 0.91F);
                // Six chords spanning 120° each, at 60° steps, trace two overlapping triangles
                // inside the gem ring.
                for (int facet = 0; facet < 6; facet++) {
                    double angle = facet * Math.PI / 3.0D + time * 0.001D;
                    tube(pose, buffer, at(3.1D * gemAge, angle, 0.0D),
                            at(3.1D * gemAge, angle + Math.PI * 2.0D / 3.0D, 0.0D), 0.10D, 0.8F, 0.95F, 1.0F, 1.0F);
                }
            }
            // The reward item is shown only in preview mode and only for age 480 to 800, at
            // full-bright light, under its own nested pose.
            if (ArenaAtmosphere.ritualPreview() && age >= 480.0D && age < 800.0D) {
                pose.pushPose();
                pose.translate(0.5D, 176.0D + CrownMotion.rewardHeight(age), CrownMotion.rewardZ(age));
                float reward = (float) CrownMotion.rewardScale(CrownMotion.rewardHeight(age));
                pose.scale(reward, reward, reward);
                PortMesh.item(PortWorldPass.geometry(), pose,
                        new ItemStack(ItemRegistry.WORLD_EATER.get()),
                        ItemDisplayContext.GROUND, 0xF000F0, OverlayTexture.NO_OVERLAY, minecraft.level, 0);
                pose.popPose();
            }
        } finally {
            // Runs on every path, including the early returns above, so the pushed pose is always
            // popped and opacity is restored to 1.
            pose.popPose();
            opacity = 1.0F;
        }
    }

    private static boolean visible(PortWorldFrame frame, AABB bounds, Vec3 camera, double localDistance) {
        // A box is drawn only if it is both nearer than the render distance and inside the
        // frustum.
        return distance(bounds, camera) < localDistance && frame.getFrustum().isVisible(bounds);
    }

    private static float fade(AABB bounds, Vec3 camera, double localDistance) {
        // The fade band is the last min(32, quarter of render distance) blocks; e.g. distance 192
        // gives a band of 32, and a box 176 away passes 0.5 to ease.
        double soft = Math.min(32.0D, localDistance * 0.25D);
        return (float) MotionCurves.ease((localDistance - distance(bounds, camera)) / soft);
    }

    /**
     * Shortest distance from a point to a box: each axis gap is clamped at zero, so a point inside
     * returns 0.
     */
    private static double distance(AABB bounds, Vec3 point) {
        double dx = Math.max(Math.max(bounds.minX - point.x, 0.0D), point.x - bounds.maxX);
        double dy = Math.max(Math.max(bounds.minY - point.y, 0.0D), point.y - bounds.maxY);
        double dz = Math.max(Math.max(bounds.minZ - point.z, 0.0D), point.z - bounds.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static Vec3 at(double radius, double angle, double y) {
        // Polar placement around the column centre (0.5, 0.5) at HEIGHT plus y.
        return new Vec3(0.5D + Math.cos(angle) * radius, HEIGHT + y, 0.5D + Math.sin(angle) * radius);
    }

    private static void arc(PoseStack pose, VertexConsumer buffer, Vec3 centre, double radius,
            double width, double phase, double amount, float red, float green, float blue) {
        // 128 segments of π/64 make a full circle. amount selects a fraction with the last segment
        // clipped; e.g. amount 0.3 gives 38.4, so 39 segments with the last ending at 38.4.
        int segments = 128;
        int drawn = (int) Math.ceil(segments * amount);
        for (int segment = 0; segment < drawn; segment++) {
            double a = phase + segment * Math.PI / 64.0D;
            double b = phase + Math.min(segment + 1, segments * amount) * Math.PI / 64.0D;
            tube(pose, buffer, centre.add(Math.cos(a) * radius, 0.0D, Math.sin(a) * radius),
                    centre.add(Math.cos(b) * radius, 0.0D, Math.sin(b) * radius), width, red, green, blue);
        }
    }

    private static void ring(PoseStack pose, VertexConsumer buffer, Vec3 centre, double radius,
            double width, double phase, float red, float green, float blue) {
        arc(pose, buffer, centre, radius, width, phase, 1.0D, red, green, blue);
    }

    private static void tube(PoseStack pose, VertexConsumer buffer, Vec3 from, Vec3 to,
            double width, float red, float green, float blue) {
        tube(pose, buffer, from, to, width, red, green, blue, 1.0F);
    }

    private static void tube(PoseStack pose, VertexConsumer buffer, Vec3 from, Vec3 to,
            double width, float red, float green, float blue, float alpha) {
        // Alpha is scaled by the shared opacity before anything else.
        alpha *= opacity;
        // Near-zero segments are skipped because their direction cannot be normalized.
        if (from.distanceToSqr(to) < 1.0E-6D) {
            return;
        }
        Vec3 forward = to.subtract(from).normalize();
        Vec3 side = forward.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        // A vertical segment has a zero cross product with up, so the X axis is used instead.
        if (side.lengthSqr() < 0.01D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 up = side.cross(forward).normalize();
        // Four faces whose corners sit at ±side and ±up scaled by width give a square
        // cross-section around the segment.
        for (int face = 0; face < 4; face++) {
            double beginAngle = face * Math.PI / 2.0D;
            double endAngle = (face + 1) * Math.PI / 2.0D;
            Vec3 beginSide = side.scale(Math.cos(beginAngle)).add(up.scale(Math.sin(beginAngle)));
            Vec3 endSide = side.scale(Math.cos(endAngle)).add(up.scale(Math.sin(endAngle)));
            Vec3[] fan = {from.add(beginSide.scale(width)), to.add(beginSide.scale(width)),
                    to.add(endSide.scale(width)), from.add(endSide.scale(width))};
            // UVs follow vertex%2 and vertex/2, giving (0,0), (1,0), (0,1), (1,1). Light is
            // full-bright, and each face's normal is its beginSide direction.
            for (int vertex = 0; vertex < 4; vertex++) {
                buffer.addVertex(pose.last().pose(), (float) fan[vertex].x, (float) fan[vertex].y,
                        (float) fan[vertex].z).setColor(red, green, blue, alpha)
                        .setUv((float) (vertex % 2), (float) (vertex / 2))
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                        .setNormal(pose.last(), (float) beginSide.x, (float) beginSide.y, (float) beginSide.z);
            }
        }
    }
}
