/*
 * Draws ground markers for boss attacks in the AFTER_PARTICLES stage. It collects marks from
 * visible encounter snapshots, then draws textured squares for danger and safe zones, plus an
 * additive glowing wall and bands around safe zones. Every mark sits at the arena centre's height
 * plus 0.035 so it lies just above the floor. All builders share one static byte storage, and each
 * is drawn before the next is made.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class TrialMarkers {
    /**
     * Centre, half-width of the square (and base ring radius), and whether it is a safe zone,
     * which picks texture and colour.
     */
    private record Mark(Vec3 at, double radius, boolean safe) {}
    /**
     * A 32768-byte store reused by each BufferBuilder created in render.
     */
    private static final ByteBufferBuilder BUFFER_STORAGE = new ByteBufferBuilder(32768);
    private static BufferBuilder BUFFER;
    private static final Identifier SAFE = Identifier.fromNamespaceAndPath("scorchedarchitect",
            "textures/effect/ward_seal.png");
    private static final Identifier DANGER = Identifier.fromNamespaceAndPath("scorchedarchitect",
            "textures/effect/target_etch.png");
    private TrialMarkers() {}

    public static void render(PortWorldFrame frame) {
        if (frame.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        ArrayList<Mark> marks = new ArrayList<>();
        for (ClientEncounter.Entry entry : ClientEncounter.visible()) {
            SnapshotPacket packet = entry.packet();
            double age = entry.attackAge(frame.getPartialTick());
            // Skips non-combat phases, retaliation, and attacks past windup plus active time.
            // Example: windup 20 and active 10 give an age of 30, which is skipped.
            if (!packet.phase().combat() || packet.retaliating()
                    || age >= packet.timing().windup() + packet.timing().active()) continue;
            boolean windup = age < packet.timing().windup();
            // Inversion protocol marks are safe zones with radius 3.6, and they stay visible
            // through the active phase as well as the windup.
            if (packet.attack() == Attack.INVERSION_PROTOCOL) {
                for (Vec3 at : packet.marks()) marks.add(new Mark(new Vec3(at.x, packet.arenaCenter().y + 0.035, at.z),
                        packet.attack() == Attack.INVERSION_PROTOCOL ? 3.6 : 2.8, true));
                continue;
            }
            // Every other attack is marked only during its windup.
            if (!windup) continue;
            if (packet.attack() == Attack.DUAL_SMASH || packet.attack() == Attack.HAND_CRUSH) {
                // Value 4 in mask picks the side. Hand crush marks grabA when it is clear and
                // grabB when it is set. Dual smash marks grabA when it is clear and always marks
                // grabB, so mask 4 leaves only grabB.
                if ((packet.mask() & 4) == 0) marks.add(new Mark(new Vec3(packet.grabA().x, packet.arenaCenter().y + 0.035, packet.grabA().z), 3.25, false));
                if (packet.attack() == Attack.DUAL_SMASH || (packet.mask() & 4) != 0) marks.add(new Mark(new Vec3(packet.grabB().x, packet.arenaCenter().y + 0.035, packet.grabB().z), 3.25, false));
            } else if (packet.attack() == Attack.HORIZON_SNARE || packet.attack() == Attack.GRAVITIC_GRASP) {
                marks.add(new Mark(new Vec3(packet.aim().x, packet.arenaCenter().y + 0.035, packet.aim().z), 3.5, false));
            } else if (packet.attack() == Attack.STARFALL || packet.attack() == Attack.TERRAIN_RUPTURE
                    || packet.attack() == Attack.PILLAR_HURL) {
                for (Vec3 at : packet.marks()) marks.add(new Mark(new Vec3(at.x, packet.arenaCenter().y + 0.035, at.z), 3.2, false));
            }
        }
        // With no marks, no render state is touched.
        if (marks.isEmpty()) return;
        PoseStack pose = PortRenderState.pose(frame);
        Vec3 camera = frame.getCamera().position();
        pose.pushPose();
        pose.translate(-camera.x, -camera.y, -camera.z);
        try {
            // Depth test is on but depth writes are off, so the translucent markers don't hide
            // each other. Culling is off so the quads show from either side.
            PortGraphics.enableDepthTest(); PortGraphics.depthMask(false); PortGraphics.enableBlend();
            PortGraphics.defaultBlendFunc(); PortGraphics.disableCull();
            PortGraphics.positionTexColor();
            // Danger marks are drawn first, then safe ones, each with its own texture and builder.
            for (boolean safe : new boolean[]{false, true}) {
                PortGraphics.texture(safe ? SAFE : DANGER);
                BUFFER = new BufferBuilder(BUFFER_STORAGE, PrimitiveTopology.QUADS,
                        DefaultVertexFormat.POSITION_TEX_COLOR);
                int count = 0;
                for (Mark m : marks) {
                    // Because of short-circuiting, count rises only for marks of the current kind,
                    // so each kind is capped at 24 squares.
                    if (m.safe() != safe || count++ >= 24) continue;
                    for (int i = 0; i < 4; i++) {
                        // Corners run (0,0), (1,0), (1,1), (0,1), and each maps to centre ± radius
                        // in X and Z, giving a square 2·radius wide.
                        float u = i == 0 || i == 3 ? 0 : 1, v = i < 2 ? 0 : 1;
                        BUFFER.addVertex(pose.last().pose(),
                                (float) (m.at().x + (u * 2 - 1) * m.radius()),
                                (float) m.at().y,
                                (float) (m.at().z + (v * 2 - 1) * m.radius()))
                                .setUv(u, v).setColor(safe ? 0.64F : 0.65F,
                                        safe ? 1 : 0.57F, safe ? 0.91F : 0.48F, safe ? 1 : 0.62F);
                    }
                }
                PortRenderState.draw(BUFFER);
            }
            PortGraphics.positionColor();
            // Additive blending makes overlapping rings brighten rather than cover each other.
            PortGraphics.additive();
            BUFFER = new BufferBuilder(BUFFER_STORAGE, PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            // Game ticks plus partial tick; the pulse swings between 0.7 and 1.0 with a period of
            // about 48 ticks (2π/0.13).
            double clock = (double) mc.level.getGameTime() + frame.getPartialTick();
            int count = 0;
            for (Mark m : marks) {
                // Only safe marks get rings, capped at 12.
                if (!m.safe() || count++ >= 12) continue;
                // The ring sits 0.35 inside the square's edge, never under 0.5. Example: 3.6 gives
                // 3.25.
                double radius = Math.max(0.5, m.radius() - 0.35);
                double pulse = 0.85 + 0.15 * Math.sin(clock * 0.13);
                // 96 segments of 3.75° each. Each segment gets a pulsing wall from 0.05 to 1.8
                // high that fades to 0.05 alpha at the top.
                for (int i = 0; i < 96; i++) {
                    double a = i * Math.PI * 2 / 96, b = (i + 1) * Math.PI * 2 / 96;
                    rim(BUFFER, pose, m.at(), radius, a, b, 0.05, 1.8, 0.34F * (float) pulse, 0.05F);
                    // Every 12th segment (8 in all) adds a thin 0.025-radian beam from 1.8 up to
                    // 56 blocks.
                    if (i % 12 == 0) rim(BUFFER, pose, m.at(), radius, a, a + 0.025, 1.8, 56, 0.45F, 0.14F);
                    // Two flat floor bands: a narrow bright one and a wide faint one.
                    ring(BUFFER, pose, m.at(), radius - 0.08, radius + 0.09, a, b, 0.052, 0.92F);
                    ring(BUFFER, pose, m.at(), radius - 0.30, radius + 0.30, a, b, 0.047, 0.12F);
                }
            }
            PortRenderState.draw(BUFFER);
            PortGraphics.defaultBlendFunc();
        } finally {
            // Runs even if drawing throws, restoring the pose stack, depth writes, culling and
            // blending.
            pose.popPose(); PortGraphics.depthMask(true); PortGraphics.enableCull(); PortGraphics.disableBlend();
        }
    }

    /**
     * A point on a circle in the XZ plane at the given height, in a fixed teal colour.
     */
    private static void vertex(BufferBuilder buffer, PoseStack pose, Vec3 center, double radius, double angle, double height, float alpha) {
        buffer.addVertex(pose.last().pose(), (float) (center.x + Math.cos(angle) * radius),
                (float) (center.y + height), (float) (center.z + Math.sin(angle) * radius))
                .setColor(0.46F, 1.0F, 0.84F, alpha);
    }

    /**
     * A vertical quad spanning two angles, with its own alpha at the top edge.
     */
    private static void rim(BufferBuilder buffer, PoseStack pose, Vec3 center, double radius, double angle, double endAngle, double low, double high, float alpha, float top) {
        vertex(buffer, pose, center, radius, angle, low, alpha);
        vertex(buffer, pose, center, radius, endAngle, low, alpha);
        vertex(buffer, pose, center, radius, endAngle, high, top);
        vertex(buffer, pose, center, radius, angle, high, top);
    }

    /**
     * A flat annulus segment between the inner and outer radius.
     */
    private static void ring(BufferBuilder buffer, PoseStack pose, Vec3 center, double inner, double outer, double angle, double endAngle, double y, float alpha) {
        vertex(buffer, pose, center, inner, angle, y, alpha);
        vertex(buffer, pose, center, inner, endAngle, y, alpha);
        vertex(buffer, pose, center, outer, endAngle, y, alpha);
        vertex(buffer, pose, center, outer, angle, y, alpha);
    }
}
