/*
 * Draws up to four armor stacks flying away from a body during the cinematic, at the
 * after-particles stage of each world frame. Body position, yaw, age and the armor list come from
 * CinematicCamera's armor frame. Each piece is posed in a space centred on the body and turned to
 * its yaw. Pieces start peeling in turn, then all fade and shrink together late in the age.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.CinematicMath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Renders the armor pieces peeling away from the body during the cinematic. */
public final class ArmorRendRenderer {
    private ArmorRendRenderer() {}

    public static void render(PortWorldFrame event) {
        if (event.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        CinematicCamera.ArmorFrame frame = CinematicCamera.armorFrame();
        Minecraft mc = Minecraft.getInstance();
        if (frame == null || mc.level == null) return;
        PoseStack pose = PortRenderState.pose(event);
        Vec3 camera = event.getCamera().position();
        PortMesh.Builder buffers = PortWorldPass.geometry();
        pose.pushPose();
        // Positions are camera-relative, so the camera position is subtracted from the body
        // position.
        pose.translate(frame.body().x - camera.x, frame.body().y - camera.y, frame.body().z - camera.z);
        pose.rotate(Axis.YP.rotationDegrees(-frame.yaw()));
        for (int i = 0; i < Math.min(4, frame.armor().size()); i++) {
            ItemStack item = frame.armor().get(i);
            if (item.isEmpty()) continue;
            // Staggered start: piece 0 begins at age 144, piece 1 at 147 and piece 3 at 153. The
            // peel input then runs from 0 to 1 over the next 30 units of age.
            double t = frame.age() - 144.0 - i * 3;
            if (t < 0) continue;
            double peel = CinematicMath.smooth(t / 30.0);
            double fade = 1.0 - CinematicMath.smooth((frame.age() - 278.0) / 22.0);
            // Even-indexed pieces fly to positive x and odd ones to negative x.
            double s = i % 2 == 0 ? 1 : -1;
            if (fade <= 0) continue;
            pose.pushPose();
            // At peel p, x is s*(0.23 + 8.25p); the first two pieces rise by 1.32p and the last
            // two by 2.97p, and all move back by 3.3p.
            pose.translate(s * (0.23 + 2.75 * 3.0 * peel), 0.2 + i * 0.46 + peel * (i < 2 ? 1.32 : 2.97), -0.4 - peel * 3.3);
            pose.rotate(Axis.YP.rotation((float)(peel * 2.5 + s * 0.2)));
            pose.rotate(Axis.ZP.rotation((float)(s * peel * 0.7)));
            // The uniform scale shrinks the piece to nothing as fade falls.
            pose.scale((float)(0.85 * fade), (float)(0.85 * fade), (float)(0.85 * fade));
            // 15728880 is full-bright packed light.
            PortMesh.item(buffers, pose, item, ItemDisplayContext.FIXED,
                    15728880, OverlayTexture.NO_OVERLAY, mc.level, i);
            pose.popPose();
        }
        pose.popPose();
    }
}
