/*
 * Draws glowing wireframe previews for the Architect hand item held in the main hand, chosen by
 * its mode. Mode 1 shows blueprint regions, mode 4 shows linked-storage regions with a 32-block
 * limit, and mode 2 shows face-extension cells. The tether rope is drawn in every mode. All
 * geometry passes through box, line and vertex as thin quads in camera-relative world space. A
 * 4-tick cache limits how often the mode-2 preview is recomputed.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dorrolia.scorchedarchitect.item.ArchitectHandItem;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;
import com.dorrolia.scorchedarchitect.item.HandBlueprints;
import com.dorrolia.scorchedarchitect.item.HandFaceExtension;
import com.dorrolia.scorchedarchitect.item.HandLinkedStorage;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HandBlueprintRenderer {
    private static final RenderType TYPE = CrownRenderType.emissive(Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/sundering_white.png"));

    public static void render(PortWorldFrame event) {
        if (event.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES || ShaderPackCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance(); if (mc.player == null || mc.level == null || !(mc.player.getMainHandItem().getItem() instanceof ArchitectHandItem)) return;
        Vec3 cam = event.getCamera().position(); PoseStack pose = PortRenderState.pose(event); pose.pushPose(); pose.translate(-cam.x, -cam.y, -cam.z);
        try {
            VertexConsumer out = PortWorldPass.geometry().getBuffer(TYPE); int mode = ArchitectHandService.model(mc.player.getMainHandItem());
            if (mode == 1) { HandBlueprints.State state = HandBlueprints.decode(HandBlueprints.itemData(mc.player.getMainHandItem())); String dimension = HandBlueprints.dimension(mc.level);
                // Saved regions in the current dimension cycle their colour by index: the first is
                // red-tinted, the second green and the third blue.
                for (int i = 0; i < state.regions.size(); i++) { HandBlueprints.Region region = state.regions.get(i); if (region.dimension().equals(dimension)) { float red = i % 3 == 0 ? 1 : .3f, green = i % 3 == 1 ? 1 : .6f, blue = i % 3 == 2 ? 1 : .2f; box(pose, out, region.box().inflate(.006), red, green, blue); } }
                // The pending region spans from its stored corner to the block under the cursor.
                // The size message is refreshed every 5 player ticks.
                BlockHitResult hit = HandBlueprints.target(mc.player); if (state.pending != null && state.pending.dimension().equals(dimension) && hit.getType() == HitResult.Type.BLOCK) { HandBlueprints.Region region = new HandBlueprints.Region(dimension, state.pending.a(), hit.getBlockPos()); box(pose, out, region.box().inflate(.01), 1, .8f, .25f); if (mc.player.tickCount % 5 == 0) mc.gui.hud.setOverlayMessage(Component.literal(region.size() + " blocks | Right-click to lock"), false); } }
            // A pending storage region is drawn orange while each side is at most 32 blocks, and
            // red once any side exceeds that.
            if (mode == 4) { HandBlueprints.State state = HandBlueprints.decode(HandLinkedStorage.itemData(mc.player.getMainHandItem())); String dim = HandBlueprints.dimension(mc.level); for (HandBlueprints.Region r : state.regions) if (r.dimension().equals(dim)) box(pose, out, r.box().inflate(.01), .8f, .4f, 1); BlockHitResult hit = HandBlueprints.target(mc.player); if (state.pending != null && state.pending.dimension().equals(dim) && hit.getType() == HitResult.Type.BLOCK) { HandBlueprints.Region r = new HandBlueprints.Region(dim, state.pending.a(), hit.getBlockPos()); boolean valid = r.box().getXsize() <= 32 && r.box().getYsize() <= 32 && r.box().getZsize() <= 32; box(pose, out, r.box().inflate(.012), 1, valid ? .7f : .1f, .2f); } }
            if (mode == 2) { BlockHitResult hit = HandBlueprints.target(mc.player); if (hit.getType() == HitResult.Type.BLOCK) for (HandFaceExtension.Cell cell : cachedPreview(mc.level, hit.getBlockPos(), hit.getDirection())) box(pose, out, new AABB(cell.target()).inflate(.004), 1, .55f, .12f); }
            // The rope runs from 0.3 below the eye to the interpolated anchor.
            HandRopeClient.Rope rope = HandRopeClient.rope(); if (rope != null) { Vec3 start = mc.player.getEyePosition(event.getPartialTick()).add(0, -.3, 0); line(pose, out, start, HandRopeClient.anchor(rope, event.getPartialTick()), .018, 1, .42f, .06f); }
        } finally { pose.popPose(); }
    }

    /**
     * Corner index bits select max x (bit 1), max y (bit 2) and max z (bit 4). Joining each corner
     * to the one with a single clear bit set gives 8×3/2 = 12 edges.
     */
    private static void box(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green, float blue) {
        Vec3[] q = new Vec3[8]; for (int i = 0; i < 8; i++) q[i] = new Vec3((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ);
        for (int i = 0; i < 8; i++) for (int mask : new int[]{1, 2, 4}) if ((i & mask) == 0) line(pose, consumer, q[i], q[i | mask], .016, red, green, blue);
    }
    private static void line(PoseStack pose, VertexConsumer consumer, Vec3 start, Vec3 end, double width, float red, float green, float blue) {
        // The side axis is taken perpendicular to world up. It falls back to the x axis when the
        // segment is nearly vertical. up is perpendicular to both, and both are scaled to the
        // half-width.
        Vec3 direction = end.subtract(start).normalize(); Vec3 side = direction.cross(new Vec3(0,1,0)); if (side.lengthSqr() < .01) side = direction.cross(new Vec3(1,0,0)); side = side.normalize().scale(width); Vec3 up = direction.cross(side).normalize().scale(width);
        // Two crossed ribbons keep the line visible from any angle. Each quad is emitted twice
        // with reversed winding so both faces draw.
        for (Vec3 offset : new Vec3[]{side, up}) { Vec3[] points = {start.add(offset), end.add(offset), end.subtract(offset), start.subtract(offset)}; for (int k = 0; k < 2; k++) for (int j = 0; j < 4; j++) { Vec3 q = points[k == 0 ? j : 3 - j]; vertex(pose, consumer, (float) q.x, (float) q.y, (float) q.z, .5f, .5f, red, green, blue); } }
    }
    /**
     * Every vertex is opaque and full-bright and samples the texture centre.
     */
    private static void vertex(PoseStack pose, VertexConsumer consumer, float x, float y, float z, float u, float v, float red, float green, float blue) { consumer.addVertex(pose.last().pose(), x, y, z).setColor(red, green, blue, 1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(pose.last(), 0, 1, 0); }
    private HandBlueprintRenderer() {}

    private static Level previewWorld; private static BlockPos previewAt; private static Direction previewFace; private static long previewTick; private static List<HandFaceExtension.Cell> previewCells = List.of();
    /**
     * Recomputes when the world, block or face changes, after 4 ticks, or if game time went
     * backwards.
     */
    private static List<HandFaceExtension.Cell> cachedPreview(Level world, BlockPos at, Direction face) { long now = world.getGameTime(); if (previewWorld != world || !at.equals(previewAt) || face != previewFace || now < previewTick || now - previewTick >= 4) { previewWorld = world; previewAt = at.immutable(); previewFace = face; previewTick = now; previewCells = HandFaceExtension.preview(world, at, face); } return previewCells; }
}
