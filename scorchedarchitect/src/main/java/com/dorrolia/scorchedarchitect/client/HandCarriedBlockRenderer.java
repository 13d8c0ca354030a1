/*
 * Draws held blocks, meaning no-gravity falling blocks within 64 blocks whose state is not a model
 * shape, as full-bright items at their positions. The starwire cover display is run first in the
 * same pass.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.Vec3;

public final class HandCarriedBlockRenderer {
    public static void render(PortWorldFrame event) {
        if (event.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || ShaderPackCompat.shadowPass()) return;
        StarwireCoverDisplay.render(event);
        PoseStack pose = PortRenderState.pose(event); Vec3 camera = event.getCamera().position(); PortMesh.Builder buffers = PortWorldPass.geometry();
        for (FallingBlockEntity carried : mc.level.getEntitiesOfClass(FallingBlockEntity.class, mc.player.getBoundingBox().inflate(64), f -> f.isNoGravity() && f.getBlockState().getRenderShape() != RenderShape.MODEL)) {
            // Blocks with no item form yield an empty stack and are skipped.
            ItemStack item = new ItemStack(carried.getBlockState().getBlock().asItem()); if (item.isEmpty()) continue;
            // The item is raised half a block and placed relative to the camera.
            pose.pushPose(); pose.translate(carried.getX() - camera.x, carried.getY() + .5 - camera.y, carried.getZ() - camera.z);
            // The entity id is passed as the item render seed.
            PortMesh.item(buffers, pose, item, ItemDisplayContext.NONE, 15728880, OverlayTexture.NO_OVERLAY, mc.level, carried.getId());
            pose.popPose();
        }
    }
    private HandCarriedBlockRenderer() {}
}
