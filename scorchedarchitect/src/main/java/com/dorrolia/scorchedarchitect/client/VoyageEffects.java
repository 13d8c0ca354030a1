/*
 * Draws glowing world-space markers for a defeated arena after particles render, skipping shadow
 * passes: guide beacons to unread star witnesses, star crowns, a completion pentagon, an omen
 * above a nearby ruin, and fixtures placed at offsets from the chapter 4 ruin. render translates
 * the pose by the negative camera position, so every helper takes absolute world coordinates and
 * writes into one BEAM buffer. beacon and orbit are built from diamond and line, which are built
 * from quad, the only method that emits vertices. The pose push is paired with a pop in finally,
 * so an exception cannot leave the stack unbalanced.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CivilizationAccess;
import com.dorrolia.scorchedarchitect.core.CivilizationDiscoveries;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.core.SanctuarySettings;
import com.dorrolia.scorchedarchitect.core.StarDiscoveryMotion;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VoyageEffects {
    private VoyageEffects() {}

    public static void render(PortWorldFrame frame) {
        if (frame.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        if (!ArenaAtmosphere.inArena() || !ArenaAtmosphere.defeated()
                || ShaderPackCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = frame.getCamera().position();
        PoseStack p = PortRenderState.pose(frame);
        // Game time plus partial tick gives a continuous clock between ticks, and every animation
        // phase below is derived from it.
        double t = (double) mc.level.getGameTime() + frame.getPartialTick();
        // The cull radius is the render distance in chunks times 16 blocks, capped at 192. For
        // example, 8 chunks gives 128 and 16 chunks gives 192.
        double fade = Math.min(192, mc.options.getEffectiveRenderDistance() * 16);
        p.pushPose();
        p.translate(-cam.x, -cam.y, -cam.z);
        VertexConsumer buffer = PortWorldPass.geometry().getBuffer(CrownRenderType.BEAM);
        try {
            // A star cutscene is running only when a cinematic kind exists and reports star().
            boolean cutscene = CinematicCamera.kind() != null && CinematicCamera.kind().star();
            double sceneTick = CinematicCamera.sampleAge(frame.getPartialTick());
            for (int star = 0; star < 5; star++) {
                CinematicMath.Point q = QuietStars.site(VoyageLayout.viewerSet(), star);
                Vec3 c = new Vec3(q.x(), q.y(), q.z());
                // This star is the scene's focus when the scene center lies within 1 block of its
                // site, since the squared distance must be under 1.
                boolean starsTheater = cutscene
                        && CinematicCamera.center().distanceToSqr(c) < 1.0D;
                // Until this star's witness is read, two guide beacons are drawn: one 12 blocks
                // above the dock and one above the centre of the witness anchor block.
                if (!FallenStarsAtlas.witnessRead(star)) {
                    VoyageLayout.Ruin ruin = VoyageLayout.chapter(VoyageLayout.viewerSet(), star);
                    CivilizationAccess.Node dock = CivilizationAccess.approach(star);
                    CivilizationDiscoveries.Anchor witness =
                            CivilizationDiscoveries.anchor(star);
                    Vec3 gate = new Vec3(ruin.x() + dock.x(),
                            ruin.floor() + dock.y() + 12,
                            ruin.z() + dock.z());
                    Vec3 wake = new Vec3(ruin.x() + witness.x() + 0.5,
                            ruin.floor() + witness.y() + 4.7, ruin.z() + witness.z() + 0.5);
                    beacon(frame, p, buffer, gate, 4.5, t, palette(star), cam, fade);
                    beacon(frame, p, buffer, wake, star == 4 ? 3.2 : 2.0, t,
                            palette(star), cam, fade);
                    // Motes are only drawn within 70 blocks. Each mote is offset by 2.39996
                    // radians and slowly rotates with t.
                    if (wake.distanceToSqr(cam) < 70.0D * 70.0D) {
                        for (int mote = 0; mote < 7; mote++) {
                            double a = mote * 2.39996 + t * 0.008;
                            Vec3 drift = wake.add(Math.cos(a) * 1.2,
                                    -2.0 + Math.sin(a * 1.6) * 0.6, Math.sin(a) * 1.2);
                            // Motes that would sit inside a non-air block are dropped rather than
                            // drawn through terrain.
                            if (mc.level.getBlockState(BlockPos.containing(drift)).isAir())
                                diamond(p, buffer, drift,
                                        0.035 + 0.015 * Math.sin(t * 0.04 + mote), a,
                                        palette(star));
                        }
                    }
                }
                // Found stars are hidden unless they are the focus of the current scene.
                if (!starsTheater && (FallenStarsAtlas.found() & (1 << star)) != 0) continue;
                // Stars farther than fade are skipped, and the frustum test uses an 8-block margin
                // so the crown and rings are not clipped early.
                if (c.distanceToSqr(cam) > fade * fade) continue;
                if (!frame.getFrustum().isVisible(new AABB(c, c).inflate(8.0))) continue;
                // During the star's scene the crown height follows rise(sceneTick). Otherwise it
                // bobs 1.1 ± 0.18 blocks above the site, with each star phase-shifted by its
                // index.
                Vec3 crown = c.add(0, starsTheater ? StarDiscoveryMotion.rise(sceneTick) : 1.1 + Math.sin(t * 0.035 + star) * 0.18, 0);
                float[] rgb = palette(star);
                diamond(p, buffer, crown, starsTheater ? 0.40 : 0.30, t * 0.035, rgb);
                // Two rings of radius 0.9 and 1.15 are drawn, the second rotated 1.4 radians
                // ahead.
                for (int ring = 0; ring < 2; ring++)
                    orbit(p, buffer, crown, 0.9 + ring * 0.25, t * (0.014) + ring * 1.4, rgb);
                if (starsTheater) {
                    double reveal = MotionCurves.ease(sceneTick / 35.0);
                    double gather = StarDiscoveryMotion.gathering(sceneTick);
                    for (int i = 0; i < 48; i++) {
                        double a = t * 0.014 + i * Math.PI * 2.0 / 48.0;
                        // At gather 0 the radius ranges from 2.5 to 3.5. As gather reaches 1, it
                        // collapses to 0.1, pulling all 48 marks onto the crown.
                        double radius = (2.9 + 0.5 * Math.sin(i * 1.7)) * (1.0 - gather) + 0.1;
                        Vec3 mark = crown.add(Math.cos(a) * radius,
                                (i % 7 - 3) * 0.24, Math.sin(a) * radius);
                        diamond(p, buffer, mark, 0.035 * reveal, 0.0, rgb);
                    }
                }
            }
            // Five diamonds circle 6 blocks above the scene center. The ease input starts at
            // sceneTick 110 and climbs over 70 ticks, so the radius shrinks from 5.2 toward 1.0
            // and the vertical wobble flattens.
            if (cutscene && CinematicCamera.kind() == CinematicKind.STARS_COMPLETE) {
                Vec3 rite = CinematicCamera.center().add(0.0, 6.0, 0.0);
                double arrival = MotionCurves.ease((sceneTick - 110.0) / 70.0);
                // first keeps the i = 0 diamond so the closing segment can return to it.
                Vec3 previous = null;
                Vec3 first = null;
                for (int i = 0; i < 5; i++) {
                    double a = t * 0.008 + i * Math.PI * 2.0 / 5.0;
                    double radius = 4.2 * (1.0 - arrival) + 1.0;
                    Vec3 beacon = rite.add(Math.cos(a) * radius,
                            Math.sin(a * 2.0) * 0.7 * (1.0 - arrival),
                            Math.sin(a) * radius);
                    diamond(p, buffer, beacon, 0.26, t * 0.035, palette(i));
                    if (previous != null) line(p, buffer, previous, beacon, 0.018,
                            0.65f, 0.80f, 1.0f, 0.70f);
                    else first = beacon;
                    previous = beacon;
                }
                // After five iterations previous is the last diamond, so this segment closes the
                // pentagon.
                line(p, buffer, previous, first, 0.018, 0.65f, 0.80f, 1.0f, 0.70f);
            }
            // The ruin is looked up from the floored camera x and z, and a null result means there
            // is no ruin to mark.
            VoyageLayout.Ruin near = VoyageLayout.near((int) Math.floor(cam.x),
                    (int) Math.floor(cam.z));
            // Only ruins with a negative chapter get an omen, drawn 32 blocks above their floor.
            if (near != null && near.chapter() < 0) {
                Vec3 omen = new Vec3(near.x() + 0.5, near.floor() + 32, near.z() + 0.5);
                // Nearness ramps over the last 40 blocks inside fade. For example, with fade 128
                // and distance 108, the ease input is 0.5, and beyond fade the input is negative.
                double nearness = MotionCurves.ease((fade - cam.distanceTo(omen)) / 40.0);
                if (nearness > 0.0 && frame.getFrustum().isVisible(new AABB(omen, omen).inflate(22.0))) {
                    // With a negative kind, % gives a negative remainder: the motif falls to the
                    // final branch and palette returns its default colour.
                    int motif = near.kind() % 3;
                    float[] hue = palette(near.kind() % 5);
                    if (motif == 0) {
                        // Three stacked rings of radius 8, 11 and 14 blocks, scaled by nearness,
                        // alternate rotation direction.
                        for (int ring = 0; ring < 3; ring++)
                            orbit(p, buffer, omen.add(0, ring * 2, 0),
                                    (8 + ring * 3) * nearness,
                                    t * 0.002 * (ring % 2 == 0 ? 1 : -1), hue);
                    } else if (motif == 1) {
                        Vec3 previous = null;
                        // The 36 marks form a spiral rising from -8 to +7.75 whose radius widens
                        // from 4 to about 11.7. Links are skipped where i is a multiple of 3,
                        // breaking the chain into two-link pieces.
                        for (int i = 0; i < 36; i++) {
                            double a = t * 0.006 + i * 0.48;
                            Vec3 mark = omen.add(Math.cos(a) * (4.0 + i * 0.22),
                                    -8.0 + i * 0.45, Math.sin(a) * (4.0 + i * 0.22));
                            diamond(p, buffer, mark, 0.10 * nearness, t * 0.015, hue);
                            if (previous != null && i % 3 != 0)
                                line(p, buffer, previous, mark, 0.012,
                                        hue[0], hue[1], hue[2], (float) (nearness * 0.35));
                            previous = mark;
                        }
                    } else {
                        for (int i = 0; i < 48; i++) {
                            double a = t * 0.001 + i * 2.39996;
                            // The radius grows with the square root of the index, from 4 at i = 0
                            // to about 17.7 at i = 47.
                            double radius = 4.0 + Math.sqrt(i) * 2.0;
                            Vec3 note = omen.add(Math.cos(a) * radius,
                                    Math.sin(t * 0.012 + i) * 1.6 + i % 5 * 0.6,
                                    Math.sin(a) * radius);
                            diamond(p, buffer, note,
                                    (0.045 + 0.025 * Math.sin(t * 0.026 + i)) * nearness,
                                    0.0, hue);
                        }
                    }
                }
            }
            // The chapter 4 ruin is the origin for the anchor, folio and sky points, which are
            // fixed offsets from it.
            VoyageLayout.Ruin home = VoyageLayout.chapter(VoyageLayout.viewerSet(), 4);
            Vec3 anchor = new Vec3(home.x() - 131, home.floor() + 73,
                    home.z() + 108);
            // The anchor beacon's bob runs at 0.6 of the normal clock.
            beacon(frame, p, buffer, anchor, 4.2, t * 0.6,
                    new float[]{0.65f, 0.83f, 1.0f}, cam, fade);
            Vec3 folio = new Vec3(home.x() - 116.5, home.floor() + 69.15,
                    home.z() + 106.5);
            if (folio.distanceToSqr(cam) < 56.0 * 56.0 && frame.getFrustum()
                        .isVisible(new AABB(folio, anchor).inflate(5.0))) {
                for (int i = 0; i < 18; i++) {
                    // Each mote cycles from 0 to 1 every 420 ticks, with a 23-tick stagger per
                    // mote. For example, at t = 0 mote 1 starts at 23/420.
                    double wake = ((t + i * 23) % 420) / 420.0;
                    double angle = i * 2.39996 + wake * 2.0;
                    // Over one cycle a mote drifts 7 blocks toward -x and arcs up to 3.6 blocks at
                    // mid-cycle.
                    Vec3 mote = folio.add(-7.0 * wake + Math.sin(angle) * wake,
                            Math.sin(wake * Math.PI) * 3.6, Math.cos(angle) * wake * 2.0);
                    // Chunk presence is tested before the block state is read.
                    if (mc.level.hasChunkAt(BlockPos.containing(mote))
                            && mc.level.getBlockState(BlockPos.containing(mote)).isAir())
                        diamond(p, buffer, mote,
                                0.018 + 0.016 * Math.sin(wake * Math.PI),
                                angle, new float[]{0.66f, 0.85f, 1.0f});
                }
            }
            if (anchor.distanceToSqr(cam) < 64.0 * 64.0)
                for (int mote = 0; mote < 12; mote++) {
                    // floorMod keeps the cycle position non-negative in [0, 1) over 300 ticks.
                    double state = (Math.floorMod((long) t + mote * 23, 300) / 300.0);
                    Vec3 chart = anchor.add(5.0 - Math.sin(state * Math.PI) * 4.0,
                            -8.0 + state * 7.0, Math.sin(mote * 2.39 + state) * 3.0);
                    if (mc.level.getBlockState(BlockPos.containing(chart)).isAir())
                        diamond(p, buffer, chart,
                                0.022 + 0.019 * Math.sin(state * Math.PI), 0.0,
                                new float[]{0.77f, 0.87f, 1.0f});
                }
            Vec3 sky = new Vec3(home.x() + 0.5 + 0, home.floor() + 94,
                    home.z() + 0.5 + 88);
            // The sanctuary constellation appears only when the shared data's Sanctuary flag is
            // true and its centre is within fade.
            if (FallenStarsAtlas.shared().getBooleanOr("Sanctuary", false)
                    && cam.distanceToSqr(sky) < fade * fade && frame.getFrustum()
                        .isVisible(new AABB(sky, sky).inflate(37.0))) {
                int pattern = FallenStarsAtlas.shared().getIntOr("Pattern", 0);
                // The point count is the explorer count plus 4, clamped to 5..24. For example, 0
                // explorers gives 5 points and 30 gives 24.
                int points = Math.max(5, Math.min(24,
                        FallenStarsAtlas.shared().getListOrEmpty("Explorers").size() + 4));
                Vec3[] local = new Vec3[points];
                for (int i = 0; i < points; i++) {
                    CinematicMath.Point q = SanctuarySettings.star(pattern, i, points);
                    local[i] = new Vec3(home.x() + q.x(), home.floor() + q.y(),
                            home.z() + q.z());
                    diamond(p, buffer, local[i], 0.25 + 0.06 * Math.sin(t * 0.035 + i),
                            t * 0.010, palette(i % 5));
                }
                for (int i = 0; i < points; i++) {
                    Vec3 from = local[i];
                    // Pattern 0 joins each point to the one two ahead, which for 5 points traces a
                    // star. Other patterns join each point to the next one, forming a closed loop.
                    Vec3 to = local[(i + (pattern == 0 ? 2 : 1)) % points];
                    line(p, buffer, from, to, 0.025, 0.56f, 0.73f, 1.0f, 0.82f);
                }
                orbit(p, buffer, sky, 24.0, t * 0.001, new float[]{0.40f, 0.63f, 1.0f});
            }
        } finally { p.popPose(); }
    }

    /**
     * Six pearls are laid on a flattened arc and chained by lines. Nothing is drawn if the base is
     * beyond fade, outside the frustum, or in an unloaded chunk.
     */
    private static void beacon(PortWorldFrame frame, PoseStack p,
            VertexConsumer buffer, Vec3 base, double radius, double t,
            float[] rgb, Vec3 cam, double fade) {
        if (base.distanceToSqr(cam) > fade * fade) return;
        if (!frame.getFrustum().isVisible(new AABB(base, base).inflate(radius + 2.0)))
            return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.hasChunkAt(BlockPos.containing(base))) return;
        Vec3 last = null;
        for (int i = 0; i < 6; i++) {
            // The angles run from 0.2 to 5.3 radians, so the arc stays open rather than closing.
            double a = i * 1.02 + 0.2;
            Vec3 pearl = base.add(Math.cos(a) * radius,
                    Math.sin(a * 1.5) * radius * 0.4
                            + Math.sin(t * 0.015) * 0.15,
                    Math.sin(a) * radius * 0.6);
            // Break the chain where a pearl would sit inside a block.
            if (!level.getBlockState(BlockPos.containing(pearl)).isAir()) {
                last = null;
                continue;
            }
            diamond(p, buffer, pearl, 0.13, 0.0, rgb);
            if (last != null)
                line(p, buffer, last, pearl, 0.016, rgb[0], rgb[1],
                        rgb[2], 0.65f);
            last = pearl;
        }
    }

    /**
     * Indices 0 to 3 have their own colours, and every other value falls to the default. A fresh
     * array is returned on each call.
     */
    private static float[] palette(int chapter) {
        return switch (chapter) {
            case 0 -> new float[]{1.0f, 0.76f, 0.40f};
            case 1 -> new float[]{0.45f, 0.80f, 1.0f};
            case 2 -> new float[]{0.79f, 0.60f, 1.0f};
            case 3 -> new float[]{1.0f, 0.49f, 0.30f};
            default -> new float[]{0.66f, 1.0f, 0.85f};
        };
    }

    /**
     * 64 segments of π/32 radians make a full circle, squashed vertically to 0.23 of the radius.
     */
    private static void orbit(PoseStack p, VertexConsumer b, Vec3 c, double radius,
            double phase, float[] rgb) {
        for (int seg = 0; seg < 64; seg++) {
            double a0 = seg * Math.PI / 32 + phase;
            double a1 = (seg + 1) * Math.PI / 32 + phase;
            line(p, b, c.add(Math.cos(a0) * radius, Math.sin(a0) * radius * 0.23,
                    Math.sin(a0) * radius),
                    c.add(Math.cos(a1) * radius, Math.sin(a1) * radius * 0.23,
                            Math.sin(a1) * radius), 0.016,
                    rgb[0], rgb[1], rgb[2], 0.65f);
        }
    }

    /**
     * Builds an eight-faced gem with apexes 1.7 radii above and below the centre. Upper faces use
     * full colour and lower faces 65 percent. Each face repeats its apex as two vertices, so the
     * quad renders as a triangle.
     */
    private static void diamond(PoseStack p, VertexConsumer b, Vec3 c, double radius,
            double phase, float[] rgb) {
        for (int side = 0; side < 4; side++) {
            Vec3 a = c.add(Math.cos(phase + side * Math.PI / 2) * radius, 0,
                    Math.sin(phase + side * Math.PI / 2) * radius);
            Vec3 d = c.add(Math.cos(phase + (side + 1) * Math.PI / 2) * radius, 0,
                    Math.sin(phase + (side + 1) * Math.PI / 2) * radius);
            quad(p, b, c.add(0, radius * 1.7, 0), a, d, c.add(0, radius * 1.7, 0),
                    rgb[0], rgb[1], rgb[2], 1.0f);
            quad(p, b, c.add(0, -radius * 1.7, 0), d, a, c.add(0, -radius * 1.7, 0),
                    rgb[0] * 0.65f, rgb[1] * 0.65f, rgb[2] * 0.65f, 1.0f);
        }
    }

    /**
     * Draws a segment as two perpendicular ribbons of half-width w so it stays visible from any
     * side. Segments shorter than about 0.003 blocks are skipped.
     */
    private static void line(PoseStack p, VertexConsumer b, Vec3 a, Vec3 z,
            double w, float r, float g, float bl, float alpha) {
        Vec3 axis = z.subtract(a);
        if (axis.lengthSqr() < 1.0e-5) return;
        Vec3 side = axis.cross(new Vec3(0, 1, 0)).normalize().scale(w);
        // For a vertical segment, the cross product with up vanishes, so the ribbon falls back to
        // the x axis.
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(w, 0, 0);
        Vec3 top = axis.normalize().cross(side);
        quad(p, b, a.add(side), z.add(side), z.subtract(side), a.subtract(side),
                r, g, bl, alpha);
        quad(p, b, a.add(top), z.add(top), z.subtract(top), a.subtract(top),
                r, g, bl, alpha);
    }

    /**
     * Emits one quad with full-bright light 0xf000f0 and a fixed upward normal. The UVs go (0,0),
     * (1,0), (0,1), (1,1) because i % 2 is read before i++ / 2 increments the counter.
     */
    private static void quad(PoseStack p, VertexConsumer b, Vec3 one, Vec3 two,
            Vec3 three, Vec3 four, float r, float g, float bl, float alpha) {
        int i = 0;
        for (Vec3 v : new Vec3[]{one, two, three, four})
            b.addVertex(p.last().pose(), (float) v.x, (float) v.y, (float) v.z)
                    .setColor(r, g, bl, alpha).setUv(i % 2, i++ / 2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0)
                    .setNormal(p.last(), 0, 1, 0);
    }
}
