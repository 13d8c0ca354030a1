/*
 * Draws a dark disc on the ground under each nearby player whose ritual pose frame is one of three
 * cinematic kinds, and adds a slowly turning orange sigil quad for two of those kinds. render runs
 * at the after-particles stage outside any shader-pack shadow pass and first hands the frame to
 * ReturnJourneyEffects. For each player in the level it reads the pose frame from ItemRitualPoses
 * and turns the frame's age into a fade, which scales the radius. Vertices go into the shared
 * PortWorldPass buffers through the frame's pose, offset so they are relative to the camera, and
 * each player's transforms are pushed and popped so none carry over to the next player.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.MotionCurves;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

final class RitualGroundEffect {
    private static final RenderType DARK = CrownRenderType.RIFT_BASE;
    /**
     * SIGIL textures the rotating quad drawn for the ritual and party kinds; DARK carries the
     * vertex-coloured disc.
     */
    private static final RenderType SIGIL = CrownRenderType.soft(
        Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/crucible_sigil.png"));

    static void render(PortWorldFrame frame) {
        // ShaderPackCompat.shadowPass is false when no shader API was found, so without a pack
        // this only checks the stage.
        if (frame.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES || ShaderPackCompat.shadowPass()) return;
        ReturnJourneyEffects.render(frame);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        Vec3 camera = frame.getCamera().position();
        PoseStack pose = PortRenderState.pose(frame);
        for (AbstractClientPlayer actor : mc.level.players()) {
            ItemRitualPoses.Frame data = ItemRitualPoses.frame(actor, frame.getPartialTick());
            // The squared distance is compared, so 96 * 96 = 9216 is a 96-block radius around the
            // camera.
            if (data == null || actor.position().distanceToSqr(camera) > 96 * 96) continue;
            boolean arrival = data.kind() == CinematicKind.GROUND_ARRIVAL;
            boolean ritual = data.kind() == CinematicKind.RITUAL_SCORCHED;
            boolean spatialParty = data.kind() == CinematicKind.SOLAR_PARTY;
            if (!arrival && !ritual && !spatialParty) continue;

            // Only the party kind takes its radius from ItemRitualPoses.circleRadius, and a value
            // of zero or less means that player has no circle to draw.
            float metalRadius = spatialParty ? ItemRitualPoses.circleRadius(actor) : 0;
            if (spatialParty && metalRadius <= 0) continue;
            // The ease arguments as traced: for arrival the first goes from 0 at age -1 to 1 at
            // age 7, and the second from 0 at age 155 to 1 at age 188. For party the argument runs
            // from 0 at 66 to 1 at 88, and for ritual from 0 at 76 to 1 at 96.
            double fade = arrival
                ? MotionCurves.ease((data.age() + 1.0) / 8.0)
                    * (1 - MotionCurves.ease((data.age() - 155.0) / 33.0))
                : spatialParty
                    ? MotionCurves.ease((data.age() - 66.0) / 22.0)
                    : MotionCurves.ease((data.age() - 76.0) / 20.0);
            // A fade of zero or less would give a zero or negative radius, so the player is
            // skipped.
            if (fade <= 0) continue;
            // The base size grows with the fade: a ritual at fade 0.5 has radius 1.45 * 0.5 =
            // 0.725.
            double radius = (arrival ? 1.15 : spatialParty ? metalRadius : 1.45) * fade;
            // A position supplied by the pose frame wins; otherwise the player's position is
            // interpolated at the partial tick.
            Vec3 actorPos = data.position() != null
                ? data.position()
                : actor.getPosition(frame.getPartialTick());
            pose.pushPose();
            // The extra 0.018 raises the disc just above the player's feet height.
            pose.translate(actorPos.x - camera.x, actorPos.y - camera.y + 0.018, actorPos.z - camera.z);
            try {
                VertexConsumer dark = PortWorldPass.geometry().getBuffer(DARK);
                // Each of the 64 slices is sent as four vertices with the centre given twice, so
                // the slice forms a wedge from the centre to two edge points.
                int segments = 64;
                for (int index = 0; index < segments; index++) {
                    double a = Math.PI * 2 * index / segments;
                    double b = Math.PI * 2 * (index + 1) / segments;
                    // The arrival disc gets a wobbly edge; the others stay round.
                    double radiusA = radius * (arrival
                        ? 1 + 0.13 * Math.sin(a * 3) + 0.08 * Math.sin(a * 7) : 1);
                    // Both edge points use the same formula, so neighbouring slices meet exactly.
                    // At a = π/6, sin 3a = 1 and sin 7a = -0.5, which gives 1 + 0.13 - 0.04 = 1.09
                    // times the radius.
                    double radiusB = radius * (arrival
                        ? 1 + 0.13 * Math.sin(b * 3) + 0.08 * Math.sin(b * 7) : 1);
                    v(dark, pose, 0, 0, 0, 0, 0, 0.016f, 0.007f, 0.025f, 1.0f);
                    v(dark, pose, Math.cos(a) * radiusA, 0, Math.sin(a) * radiusA, 0, 1,
                        0.016f, 0.007f, 0.025f, 1.0f);
                    v(dark, pose, Math.cos(b) * radiusB, 0, Math.sin(b) * radiusB, 1, 1,
                        0.016f, 0.007f, 0.025f, 1.0f);
                    v(dark, pose, 0, 0, 0, 1, 0, 0.016f, 0.007f, 0.025f, 1.0f);
                }
                if (!arrival) {
                    // This rotation comes after the disc, so only the sigil turns, by 0.007
                    // radians per tick of age; a full turn takes about 898 ticks. The popPose in
                    // finally undoes it.
                    pose.rotate(Axis.YP.rotation((float) (data.age() * 0.007)));
                    VertexConsumer glow = PortWorldPass.geometry().getBuffer(SIGIL);
                    // The half-width is 1.32 times the radius, so the quad reaches past the dark
                    // disc. It sits 0.012 above the disc, and its alpha follows the fade.
                    double extent = radius * 1.32;
                    v(glow, pose, -extent, 0.012, extent, 0, 0, 1.0f, 0.37f, 0.11f, (float) fade);
                    v(glow, pose, extent, 0.012, extent, 1, 0, 1.0f, 0.37f, 0.11f, (float) fade);
                    v(glow, pose, extent, 0.012, -extent, 1, 1, 1.0f, 0.37f, 0.11f, (float) fade);
                    v(glow, pose, -extent, 0.012, -extent, 0, 1, 1.0f, 0.37f, 0.11f, (float) fade);
                }
            } finally {
                // Popping in finally keeps the shared pose stack balanced even if fetching a
                // buffer throws.
                pose.popPose();
            }
        }
    }

    /**
     * Writes one vertex through the top pose matrix with packed light 0xF000F0, which is maximum
     * block and sky light. It also sets no overlay and an upward normal.
     */
    private static void v(VertexConsumer consumer, PoseStack pose,
                          double x, double y, double z, float u, float vtex,
                          float red, float green, float blue, float alpha) {
        consumer.addVertex(pose.last().pose(), (float) x, (float) y, (float) z)
            .setColor(red, green, blue, alpha).setUv(u, vtex)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
            .setNormal(pose.last(), 0, 1, 0);
    }

    private RitualGroundEffect() {}
}
