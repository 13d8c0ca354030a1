/*
 * Draws a slowly spinning textured square lying flat under each dropped item while the arena
 * atmosphere is active. The event handler collects item entities within 128 blocks of the camera
 * and raycasts down to find the ground under each one. It then moves the pose there, and the
 * second render method adds the rotation and emits the quad. Both entry points repeat the arena
 * and shadow-pass checks, so the per-item method also works when called on its own.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Rotating ground-plane sigil drawn under dropped items while in the arena. */
public final class DroppedItemCircle {
    private static final RenderType TYPE = CrownRenderType.emissive(
            Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/crucible_sigil.png"));
    private DroppedItemCircle() {}

    public static void render(PortWorldFrame event) {
        if (event.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES || !ArenaAtmosphere.inArena()
                || !ArenaAtmosphere.active() || ShaderPackCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = event.getCamera().position();
        // World coordinates become camera-relative once here; the outer push is popped in the
        // finally block, so an exception from one item cannot leave the pose stack unbalanced.
        PoseStack pose = PortRenderState.pose(event); pose.pushPose(); pose.translate(-cam.x, -cam.y, -cam.z);
        try {
            for (ItemEntity item : mc.level.getEntitiesOfClass(ItemEntity.class, new AABB(cam, cam).inflate(128))) {
                Vec3 p = item.getPosition(event.getPartialTick());
                // The ray starts a quarter block above the item and ends 8 below it, ignoring
                // fluids, so an item in water gets its sigil on the solid bed beneath.
                BlockHitResult hit = mc.level.clip(new ClipContext(p.add(0, .25, 0), p.add(0, -8, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, item));
                // A block hit lifts the sigil 0.035 above the surface to keep it off the ground
                // plane; with no ground within reach it sits 0.08 below the item instead.
                double y = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y + .035 : p.y - .08;
                pose.pushPose(); pose.translate(p.x, y, p.z);
                render(item, event.getPartialTick(), pose, PortWorldPass.geometry());
                pose.popPose();
            }
        } finally { pose.popPose(); }
    }

    public static void render(ItemEntity item, float partial, PoseStack pose, PortVertexSource buffers) {
        if (!ArenaAtmosphere.inArena() || !ArenaAtmosphere.active() || ShaderPackCompat.shadowPass()) return;
        // The angle grows by 0.009 radians per tick (0.18 per second at 20 ticks), and partial
        // ticks smooth it between ticks; each item's own age sets its phase.
        pose.pushPose(); pose.translate(0, .015, 0); pose.rotate(Axis.YP.rotation((item.tickCount + partial) * .009F));
        VertexConsumer out = buffers.getBuffer(TYPE); float r = .6F;
        // The four corners span 1.2 blocks on each side, with UVs covering the whole texture once.
        vertex(pose,out,-r,-r,0,0); vertex(pose,out,-r,r,0,1); vertex(pose,out,r,r,1,1); vertex(pose,out,r,-r,1,0);
        pose.popPose();
    }
    private static void vertex(PoseStack p, VertexConsumer v, float x, float z, float u, float w) {
        v.addVertex(p.last().pose(), x, 0, z).setColor(.45F, .85F, 1, .82F).setUv(u,w)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15_728_880).setNormal(p.last(),0,1,0);
    }
}
