package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.combat.AugmentCombat;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;
import com.dorrolia.scorchedarchitect.item.CinderwakeItem;
import com.dorrolia.scorchedarchitect.item.HorizonPiercerItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class RelicItemRenderer {
    public void renderByItem(ItemStack stack, ItemDisplayContext context,
            PoseStack pose, PortVertexSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        double partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        double age = mc.level == null ? Util.getMillis() / 50.0 : mc.level.getGameTime() + partial;
        boolean bow = stack.getItem() instanceof HorizonPiercerItem;
        boolean sword = stack.getItem() instanceof CinderwakeItem;
        boolean vortex = (bow || sword) && AugmentEnchantments.awakened(stack);
        int variant = sword ? (vortex ? 4 : 2) : bow ? (vortex ? 3 : 1) : 0;
        double draw = -1;
        if (mc.level != null) for (AbstractClientPlayer player : mc.level.players())
            if (player.isUsingItem() && player.getUseItem() == stack) {
                draw = player.getTicksUsingItem() + partial;
                if (bow && AugmentEnchantments.activeMask(stack) != 0)
                    draw = draw * 40 / AugmentCombat.charge(stack, player);
                break;
            }
        if (!bow && !sword && mc.level != null) for (AbstractClientPlayer player : mc.level.players()) {
            double actorAge = DevouringScene.actorAge(player.getUUID(), (float) partial);
            if (actorAge >= 0 && (player.getMainHandItem() == stack || player.getOffhandItem() == stack)) {
                draw = actorAge;
                break;
            }
        }
        pose.pushPose();
        pose.translate(.5, .5, .5);
        if (sword && context == ItemDisplayContext.GUI) {
            pose.rotate(Axis.ZP.rotationDegrees(-32));
            pose.scale(.58F, .58F, .58F);
            pose.translate(0, -.52, 0);
            draw = -1;
        } else if (context == ItemDisplayContext.GUI) {
            pose.rotate(Axis.XP.rotationDegrees(12));
            pose.rotate(Axis.YP.rotationDegrees(bow ? -65 : 25));
            pose.rotate(Axis.ZP.rotationDegrees(bow ? -12 : 0));
            float scale = bow ? .63F : .94F;
            pose.scale(scale, scale, scale);
            draw = -1;
        } else if (sword && (context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND)) {
            pose.rotate(Axis.YP.rotationDegrees(90));
            pose.rotate(Axis.ZP.rotationDegrees(-18));
            pose.rotate(Axis.XP.rotationDegrees(-10));
            pose.scale(.68F, .68F, .68F);
        } else if (context == ItemDisplayContext.GROUND) {
            pose.translate(0, .12, 0);
            pose.scale(.48F, .48F, .48F);
        } else if (context == ItemDisplayContext.FIXED) {
            pose.rotate(Axis.YP.rotationDegrees(bow ? -65 : 0));
            pose.scale(.65F, .65F, .65F);
        } else if (context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            if (bow || sword) {
                if (sword) pose.rotate(Axis.YP.rotationDegrees(90));
                if (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) pose.scale(-1, 1, 1);
            } else {
                pose.rotate(Axis.XP.rotationDegrees(-90));
                pose.translate(0, .1, -.12);
            }
            pose.scale(.85F, .85F, .85F);
        }
        if (context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) pose.scale(-1, 1, 1);
        double renderedDraw = bow && context != ItemDisplayContext.GUI ? RelicDrawState.age(stack, age, draw) : draw;
        RelicItemMesh.render(variant, age, renderedDraw, draw >= 0, pose, buffers, light, overlay);
        pose.popPose();
    }
}
