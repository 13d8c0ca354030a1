/*
 * Draws fading ribbon trails behind the boss's two swords while they swing. Both entry points
 * pick, per hand, whether that hand's own sword action or the boss's main attack drives the blade,
 * then pass its age and timing to trail. trail samples the blade backward in time, turns heel and
 * tip into world space and emits two banded quads per step. The static entityStage flag is shared
 * state: renderEntityStage sets it so quad writes into the given consumer, while render leaves it
 * false so quad hands its quads to GlowQueue.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dorrolia.scorchedarchitect.core.AscensionRules;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.FragmentMotion;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.core.SwordAction;
import com.dorrolia.scorchedarchitect.core.SwordMotion;
import com.dorrolia.scorchedarchitect.core.SwordRules;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class BladeTrailRenderer {
    /**
     * Up to SAMPLES + 1 blade poses are taken STEP ticks apart, so a full trail reaches 7 ticks
     * into the past.
     */
    private static final int SAMPLES = 14;
    private static final double STEP = 0.5, MIN_SPEED = 0.3;
    private static boolean entityStage;

    private BladeTrailRenderer() {}

    public static void renderEntityStage(ScorchedArchitectEntity boss,
            PoseStack pose, VertexConsumer out, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || boss.dormant() || boss.retaliating()
                || !boss.visualPhase().combat()
                || !AscensionRules.swords(boss.visualPhase())) return;
        double blue = FragmentMotion.blue(boss.visualPhase(),
                (double) mc.level.getGameTime() + partial - boss.phaseStart());
        // Cleared in finally so an exception cannot leave it true, which would make the
        // world-frame path write into its null consumer.
        entityStage = true;
        try {
            for (int hand = 0; hand < 2; hand++) {
                // Hand 0 checks Part.values()[1] and hand 1 checks Part.values()[2]; a broken part
                // hides that hand's trail.
                if (boss.isPartBroken(Part.values()[hand + 1])) continue;
                boolean main = SwordAction.main(boss.attack());
                double secondary = boss.handAge(hand, partial);
                // The hand's own action wins when its mode is a sword action and its age lies in
                // [0, total); otherwise the trail follows the main attack, and only if that attack
                // counts as main.
                boolean job = SwordAction.sword(boss.handMode(hand))
                        && secondary >= 0.0 && secondary
                        < SwordAction.timing(boss.handMode(hand)).total();
                if (!main && !job) continue;
                int mode = job ? boss.handMode(hand)
                        : SwordAction.forHand(boss.attack(), hand);
                Attack.Timing timing = job ? SwordAction.timing(mode)
                        : boss.attackTiming();
                trail(out, pose, boss, hand, job ? secondary
                        : boss.attackAge(partial), timing, job, mode, partial, blue);
            }
        } finally { entityStage = false; }
    }

    public static void render(PortWorldFrame e) {
        // Only the after-particles stage draws, and nothing is drawn during a shader-pack shadow
        // pass or while a shader pack is active.
        if (e.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null
                || ShaderPackCompat.shadowPass() || ShaderPackCompat.active()) return;
        float partial = e.getPartialTick();
        PoseStack pose = PortRenderState.pose(e);
        var camera = e.getCamera().position();
        pose.pushPose();
        pose.translate(-camera.x, -camera.y, -camera.z);
        // Stays null because entityStage is false here, so quad forwards every quad to GlowQueue
        // and never reads the consumer.
        VertexConsumer glow = null;
        try {
            for (var entry : ClientEncounter.visible()) {
                if (!(mc.level.getEntity(entry.packet().entityId()) instanceof ScorchedArchitectEntity boss)
                        || boss.dormant() || boss.retaliating()
                        || !boss.visualPhase().combat()
                        || !AscensionRules.swords(boss.visualPhase())
                        || camera.distanceToSqr(boss.position()) > 200 * 200) continue;
                double blue = FragmentMotion.blue(boss.visualPhase(),
                        (double) mc.level.getGameTime() + partial - boss.phaseStart());
                for (int hand = 0; hand < 2; hand++) {
                    if (boss.isPartBroken(Part.values()[hand + 1])) continue;
                    boolean main = SwordAction.main(boss.attack());
                    double secondary = boss.handAge(hand, partial);
                    boolean job = SwordAction.sword(boss.handMode(hand))
                            && secondary >= 0.0 && secondary
                            < SwordAction.timing(boss.handMode(hand)).total();
                    if (!main && !job) continue;
                    int mode = job ? boss.handMode(hand)
                            : SwordAction.forHand(boss.attack(), hand);
                    Attack.Timing timing = job ? SwordAction.timing(mode)
                            : boss.attackTiming();
                    trail(glow, pose, boss, hand, job ? secondary
                            : boss.attackAge(partial), timing, job, mode, partial, blue);
                }
            }
        } finally { pose.popPose(); }
    }

    private static void trail(VertexConsumer out, PoseStack pose,
            ScorchedArchitectEntity boss, int hand, double age,
            Attack.Timing timing, boolean independent, int mode,
            float partial, double blue) {
        // Example: windup 10, active 20 and a follow-through end of 8 give end = 10 + min(20, 14)
        // = 24, and the trail stops being drawn once age passes 31.
        double end = timing.windup() + Math.min(timing.active(),
                SwordMotion.followThroughEnd(mode) + 6.0);
        if (age < timing.windup() || age > end + 7.0) return;
        CinematicMath.Point origin = boss.renderOrigin(partial);
        double yaw = Math.toRadians(boss.renderYaw(partial));
        Vec3[] heel = new Vec3[SAMPLES + 1], tip = new Vec3[SAMPLES + 1];
        double[] speed = new double[SAMPLES + 1];
        int count = 0;
        for (int k = 0; k <= SAMPLES; k++) {
            // Samples past end are clamped to end, so after the swing the newest poses coincide,
            // their speed drops to zero and the trail fades from its head during the extra 7
            // ticks.
            double a = Math.min(end, age - k * STEP);
            if (a < timing.windup() || a > end) break;
            SwordMotion.Segment segment = boss.aimedSword(hand, a, timing, independent, mode);
            heel[k] = world(segment.heel(), origin, yaw);
            tip[k] = world(segment.tip(), origin, yaw);
            count = k + 1;
        }
        if (count < 3) return;
        for (int k = 0; k < count - 1; k++) {
            // Tip travel per tick, divided by 1.65; speed[count - 1] stays zero, so the loop below
            // reads no index above count - 2.
            speed[k] = tip[k].distanceTo(tip[k + 1]) / STEP / 1.65;
        }
        // blue blends the default colour from orange (1, 0.46, 0.12) at 0 to (0.25, 0.82, 1.0) at
        // 1.
        float phaseR = (float) (1.0 - 0.75 * blue);
        float phaseG = (float) (0.46 + 0.36 * blue);
        float phaseB = (float) (0.12 + 0.88 * blue);
        for (int k = 0; k < count - 1; k++) {
            double v = Math.max(speed[k], speed[Math.min(count - 2, k + 1)]);
            if (v < MIN_SPEED) continue;
            // Height values 1 and 2 replace the phase colour with fixed tints; any other value
            // keeps it.
            int height = SwordRules.height(mode, age - k * STEP - timing.windup());
            float r = height == 1 ? 1.0f : height == 2 ? 0.42f : phaseR;
            float g = height == 1 ? 0.78f : height == 2 ? 0.62f : phaseG;
            float b = height == 1 ? 0.23f : height == 2 ? 1.0f : phaseB;
            double recency = 1.0 - (double) k / (count - 1);
            // Alpha grows with speed above MIN_SPEED, saturating 1.2 beyond it, is capped at 0.22
            // and falls off with recency^2.2; for example v = 0.9 at k = 0 gives 0.22 * 0.5 * 1 =
            // 0.11.
            float alpha = (float) Math.min(0.22, 0.22 * Math.min(1.0,
                    (v - MIN_SPEED) / 1.2) * Math.pow(recency, 2.2));
            if (alpha <= 0.01f) continue;
            // The outer band runs from 30% of the way along the blade out to the tip; the second
            // band starts at 60% and is drawn at 1.6 times the alpha.
            Vec3 s = heel[k].lerp(tip[k], 0.30), e = heel[k + 1].lerp(tip[k + 1], 0.30);
            quad(out, pose, s, tip[k], tip[k + 1], e, r, g, b, alpha);
            Vec3 a = heel[k].lerp(tip[k], 0.60), c = heel[k + 1].lerp(tip[k + 1], 0.60);
            float coreR = height == 1 ? 1.0f : height == 2 ? 0.62f : 1.0f;
            float coreG = height == 1 ? 0.88f : height == 2 ? 0.82f : (float) (0.86 + 0.14 * blue);
            float coreB = height == 1 ? 0.42f : height == 2 ? 1.0f : (float) (0.62 + 0.38 * blue);
            quad(out, pose, a, tip[k], tip[k + 1], c,
                    coreR, coreG, coreB, alpha * 1.6f);
        }
    }

    private static Vec3 world(CinematicMath.Point p, CinematicMath.Point origin, double yaw) {
        CinematicMath.Point w = CinematicMath.localToWorld(RigScale.world(p), origin, yaw);
        return new Vec3(w.x(), w.y(), w.z());
    }

    private static void quad(VertexConsumer out, PoseStack pose,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, float r, float g, float bl, float alpha) {
        Matrix4f m = pose.last().pose();
        if (entityStage) {
            // A degenerate quad falls back to an upward normal instead of normalising a zero
            // vector.
            Vec3 n = b.subtract(a).cross(d.subtract(a));
            n = n.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : n.normalize();
            // The corners repeat in reverse order so the ribbon has a back face and shows from
            // both sides.
            Vec3[] q = {a, b, c, d, d, c, b, a};
            float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1},
                    {0, 1}, {1, 1}, {1, 0}, {0, 0}};
            for (int i = 0; i < q.length; i++) {
                out.addVertex(m, (float) q[i].x, (float) q[i].y, (float) q[i].z)
                        .setColor(r, g, bl, alpha).setUv(uv[i][0], uv[i][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0x00F000F0)
                        .setNormal(pose.last(), (float) n.x, (float) n.y, (float) n.z);
            }
        } else {
            GlowQueue.quad(a, b, c, d, r, g, bl, alpha);
        }
    }
}
