package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.MotionCurves;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/** Draws the book, portal and rising sparks around players in a returning ritual. */
final class ReturnJourneyEffects {
    private ReturnJourneyEffects() {}

    static void render(PortWorldFrame event) {
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft.level == null) return;
        Vec3 camera = event.getCamera().position();
        PoseStack pose = PortRenderState.pose(event);
        for (AbstractClientPlayer player : minecraft.level.players()) {
            ItemRitualPoses.Frame ritual = ItemRitualPoses.frame(player, event.getPartialTick());
            if (ritual == null || !ritual.kind().returning() || player.position().distanceToSqr(camera) > 9216) continue;
            Vec3 at = player.getPosition(event.getPartialTick());
            double age = ritual.age(); pose.pushPose();
            pose.translate(at.x - camera.x, at.y - camera.y, at.z - camera.z);
            pose.rotate(Axis.YP.rotationDegrees(-ritual.yaw()));
            try {
                VertexConsumer solid = PortWorldPass.geometry().getBuffer(ReturnRiftArt.SOLID);
                if (ritual.kind() == CinematicKind.JOURNAL_HOME) {
                    pose.pushPose(); pose.translate(0, ritual.pose().rootY(), 0);
                    ReturnRiftArt.book(solid, pose, age); pose.popPose();
                    pose.pushPose(); pose.translate(0, 0, 1.8);
                    ReturnRiftArt.portal(PortWorldPass.geometry(), pose, age,
                            MotionCurves.ease((age - 46) / 30)); pose.popPose();
                }
                VertexConsumer beam = PortWorldPass.geometry().getBuffer(CrownRenderType.BEAM);
                double grow = MotionCurves.ease((age - 16) / 24);
                for (int i = 0; i < 28; i++) {
                    double a = i * 2.399 + age * .025, y = (i * .127 + age * .018) % 2.5,
                            r = .48 + .17 * Math.sin(i);
                    ReturnRiftArt.diamond(beam, pose, Math.cos(a) * r, y,
                            Math.sin(a) * r + .35, .017 * grow, .25F, .62F, .85F,
                            (float) (.7 * grow));
                }
            } finally { pose.popPose(); }
        }
    }
}
