/*
 * Produces the client-side visuals for encounter attacks. tick spawns particles for each visible
 * encounter snapshot within 128 blocks of the player, with all entries and branches drawing on a
 * single budget of 96 particles per tick. render writes coloured quad ribbons into the lightning
 * buffer of PortWorldPass.geometry(), so it only works while that pass is extracting. The ribbons
 * are the horizon-snare tether and the ground ring shown during a finale phase. ribbon turns a
 * segment into a flat four-vertex quad.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dorrolia.scorchedarchitect.core.AshfallRules;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CelestialHazards;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.HazardMath;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ProjectileEffectsRenderer {
    private ProjectileEffectsRenderer() {
    }

    public static void tick() {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        // The budget is shared by every entry; the `budget-- > 0` tests end a loop once it reaches
        // zero.
        int budget = 96;
        for (var entry : ClientEncounter.visible()) {
            SnapshotPacket p = entry.packet();
            // 16384 is 128 squared, so encounters more than 128 blocks from the player are
            // skipped, along with no-attack, volley and Dyson-shell entries.
            if (mc.player.distanceToSqr(p.anchor()) > 16384
                    || p.attack() == Attack.NONE || AshfallRules.volley(p.attack())
                    || p.attack() == Attack.DYSON_SHELL) continue;
            // elapsed is negative during windup; once it reaches the active duration the attack is
            // over and nothing is spawned.
            double age = entry.attackAge(0);
            double elapsed = age - p.timing().windup();
            if (elapsed >= p.timing().active()) continue;
            if (p.attack() == Attack.HORIZON_SNARE) {
                // The radius is 4.25 during windup and 4.25 × 0.80 = 3.4 once the attack is
                // active.
                double radius = 4.25 * (elapsed < 0 ? 1 : 0.80);
                for (int i = 0; i < 10 && budget-- > 0; i++) {
                    // Ten particles spaced 0.2π (36°) apart orbit the aim point, rotating 0.11 rad
                    // per tick of age. Each one's velocity is 2.5% of its offset back toward the
                    // aim point, so it drifts inward.
                    double a = age * 0.11 + i * Math.PI * 0.2;
                    var at = p.aim().add(Math.cos(a) * radius, Math.sin(a * 0.7) * radius, Math.sin(a) * radius);
                    mc.level.addParticle(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z,
                            (p.aim().x - at.x) * 0.025, (p.aim().y - at.y) * 0.025, (p.aim().z - at.z) * 0.025);
                }
                continue;
            }
            if (p.attack() == Attack.DYSON_SHELL && elapsed >= 0) {
                for (int wave = 0; wave < 3; wave++) {
                    double radius = HazardMath.waveRadius(p.radius(), elapsed, wave, p.patternSeed());
                    if (radius < 1 || radius > p.radius() + 1) continue;
                    double gap = HazardMath.waveAngle(p.angle(), wave, p.patternSeed());
                    for (int i = 0; i < 18 && budget-- > 0; i++) {
                        double a = i * Math.PI / 9 + age * 0.045;
                        if (HazardMath.dysonGap(a, gap, HazardMath.GAP_HALF_ANGLE)) continue;
                        var at = p.anchor().add(Math.cos(a) * radius, 1 + (i % 3) * 1.2,
                                Math.sin(a) * radius);
                        mc.level.addParticle(ParticleTypes.FLAME, at.x, at.y, at.z,
                                -Math.cos(a) * 0.04, 0.015, -Math.sin(a) * 0.04);
                    }
                }
                continue;
            }
            if (p.attack() == Attack.STARFALL) {
                // The outer loop also stops once the budget is spent. Each mark is shown from 20
                // ticks before its impact time to 8 ticks after it.
                for (int i = 0; i < p.marks().size() && budget > 0; i++) {
                    double impact = CelestialHazards.markImpact(i);
                    var mark = p.marks().get(i);
                    if (elapsed < impact - 20 || elapsed > impact + 8) continue;
                    // The height drops by 2.5 blocks per tick until impact, e.g. 10 ticks before
                    // impact h = 25. After impact h is clamped to 0.
                    double h = Math.max(0, (impact - elapsed) * 2.5);
                    // Five flames are stacked 0.65 blocks apart above the mark, each jittered up
                    // to ±0.5 blocks horizontally.
                    for (int j = 0; j < 5 && budget-- > 0; j++) {
                        mc.level.addParticle(ParticleTypes.FLAME,
                                mark.x + (mc.level.getRandom().nextDouble() - 0.5),
                                mark.y + h + j * 0.65,
                                mark.z + (mc.level.getRandom().nextDouble() - 0.5),
                                0, 0.04, 0);
                    }
                }
                continue;
            }
            // Other attacks spawn only when age % 3 is exactly zero: a ring of 12 particles at π/6
            // (30°) steps on a radius of 9 for furnace purge and 5 otherwise. Small flames appear
            // during windup and lava once the attack is active.
            if (age % 3 == 0) for (int i = 0; i < 12 && budget-- > 0; i++) {
                double a = i * Math.PI / 6 + age * 0.04;
                double r = p.attack() == Attack.FURNACE_PURGE ? 9 : 5;
                var at = p.anchor().add(Math.cos(a) * r, 0.2, Math.sin(a) * r);
                mc.level.addParticle(elapsed < 0 ? ParticleTypes.SMALL_FLAME : ParticleTypes.LAVA,
                        at.x, at.y, at.z, 0, 0.02, 0);
            }
        }
    }

    public static void render(PortWorldFrame event) {
        if (event.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Throws unless called during PortWorldPass.extracts.
        var source = PortWorldPass.geometry();
        var v = source.getBuffer(RenderTypes.lightning());
        var pose = PortRenderState.pose(event);
        Vec3 camera = event.getCamera().position();
        pose.pushPose();
        // Vertices below are given in world coordinates; translating by the negated camera
        // position makes them camera-relative.
        pose.translate(-camera.x, -camera.y, -camera.z);
        for (var entry : ClientEncounter.visible()) {
            SnapshotPacket p = entry.packet();
            double age = entry.attackAge(event.getPartialTick());
            double elapsed = age - p.timing().windup();
            // The snare tether is considered from age 0 until 88 ticks after windup.
            if (p.attack() == Attack.HORIZON_SNARE && age >= 0 && elapsed < 88) {
                var target = p.aim();
                // A latched snare follows the target entity with the matching UUID, aiming 1 block
                // above its feet. If no such entity is being rendered, the tether falls back to
                // p.aim().
                if (elapsed >= 0 && p.snareLatched()) {
                    for (Entity actor : mc.level.entitiesForRendering()) {
                        if (!actor.getUUID().equals(p.targetUuid())) continue;
                        target = actor.position().add(0, 1, 0);
                        break;
                    }
                }
                // An unlatched snare shows its tether only during the first 8 ticks after windup.
                if (elapsed >= 8 && !p.snareLatched()) continue;
                // Tether from high above the anchor to the target.
                if (elapsed >= 0) ribbon(v, pose, p.anchor().add(0, 12, 0), target,
                        0.12, 0.92f, 0.34f, 1f, 0.80f);
            }
            if (!p.phase().finale()) continue;
            // Phase time extrapolated from the packet: phaseTick, plus the ticks since it was
            // received (capped at 20), plus the partial tick. For example, phaseTick 200 received
            // 30 ticks ago at partial 0.5 gives 220.5.
            double t = p.phaseTick() + Math.min(20L, ClientEncounter.clock()
                    - entry.receivedAt()) + event.getPartialTick();
            // Between t = 205 and 310, 64 segments of π/32 each close a full circle. The radius is
            // 3 × smooth((t − 205) / 80) and the alpha is 0.60 × (1 − smooth((t − 288) / 22)).
            if (t > 205 && t < 310) for (int i = 0; i < 64; i++) {
                double a = Math.PI * i / 32, b = Math.PI * (i + 1) / 32;
                double r = 3.0 * CinematicMath.smooth((t - 205) / 80);
                ribbon(v, pose, p.anchor().add(Math.cos(a) * r, 0.08, Math.sin(a) * r),
                        p.anchor().add(Math.cos(b) * r, 0.08, Math.sin(b) * r),
                        0.07, 1f, 0.55f, 0.16f, (float) (0.60 * (1 - CinematicMath.smooth((t - 288) / 22))));
            }
        }
        pose.popPose();
    }

    private static Vec3 ringPoint(Vec3 p, double r, double a, int plane) {
        return plane == 0 ? p.add(Math.cos(a) * r, Math.sin(a) * r, 0)
                : plane == 1 ? p.add(Math.cos(a) * r, 0, Math.sin(a) * r)
                : p.add(0, Math.cos(a) * r, Math.sin(a) * r);
    }

    /**
     * Emits the corners a + right, b + right, b − right, a − right, where right is perpendicular
     * to the segment and to world up, scaled to width, so the quad is 2 × width wide. When the
     * segment is near vertical, the cross product is too short and the x axis is used instead.
     */
    private static void ribbon(VertexConsumer v, PoseStack pose,
                               Vec3 a, Vec3 b, double width, float r, float g, float blue, float alpha) {
        Vec3 d = b.subtract(a).normalize();
        Vec3 right = d.cross(new Vec3(0, 1, 0)).normalize();
        if (right.lengthSqr() < 0.01) right = new Vec3(1, 0, 0);
        right = right.scale(width);
        for (var p : new Vec3[]{a.add(right), b.add(right), b.subtract(right), a.subtract(right)})
            v.addVertex(pose.last().pose(), (float) p.x, (float) p.y, (float) p.z).setColor(r, g, blue, alpha);
    }
}
