package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.combat.AugmentCombat;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.RelicMotion;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;
import com.dorrolia.scorchedarchitect.item.CinderwakeItem;
import com.dorrolia.scorchedarchitect.item.HorizonPiercerItem;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class RelicItemVisuals implements IClientItemExtensions {
    @Override public boolean applyForgeHandTransform(PoseStack pose, PlayerRenderState player,
            HumanoidArm arm, ItemStack stack, float partialTick, float equip, float swing) {
        AvatarRenderState view = player.avatarRenderState;
        if (view == null) return false;
        if (stack.getItem() instanceof CinderwakeItem) {
            // A classic sword in use gets its own held pose in the using hand.
            if (!view.isUsingItem || view.useItemHand.asArm(view.mainArm) != arm
                    || !AugmentCombat.classicSword(stack)) return false;
            int sign = arm == HumanoidArm.RIGHT ? 1 : -1;
            pose.translate(sign * .56, -.52 - equip * .6, -.72);
            pose.rotate(Axis.YP.rotationDegrees(sign * 45));
            pose.translate(sign * -.2, .08, 0);
            pose.rotate(Axis.YP.rotationDegrees(sign * 30));
            pose.rotate(Axis.XP.rotationDegrees(-80));
            pose.rotate(Axis.YP.rotationDegrees(sign * 60));
            return true;
        }
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        boolean bow = view.isUsingItem && view.useItemHand.asArm(view.mainArm) == arm;
        double use = bow ? view.ticksUsingItem : 0;
        double age = view.ageInTicks;
        if (stack.getItem() instanceof HorizonPiercerItem) {
            double draw = RelicDrawState.age(stack, age, bow ? use : -1);
            RelicMotion.Pose pose_ = RelicMotion.bowHand(draw, age, draw > 0, side);
            double weapon = AugmentEnchantments.mask(stack) == (1 << 10) - 1 ? side * .05625 * RelicMotion.draw(draw) : 0;
            pose.translate(pose_.x() - weapon, pose_.y() - equip * .5, pose_.z());
            pose.rotate(Axis.ZP.rotation((float) pose_.roll()));
            pose.rotate(Axis.YP.rotation((float) pose_.yaw()));
            pose.rotate(Axis.XP.rotation((float) pose_.pitch()));
            pose.scale((float) pose_.scale(), (float) pose_.scale(), (float) pose_.scale());
        } else {
            // Other relics rise gradually toward the view while in use.
            double eased = bow ? MotionCurves.ease(use / 60) : 0;
            pose.translate(side * (.48 - .18 * eased), -.43 + .19 * eased - equip * .5 + Math.sin(age * .055) * .008, -.83);
            pose.rotate(Axis.XP.rotationDegrees((float) (10 - 15 * eased)));
            pose.rotate(Axis.YP.rotationDegrees(side * 12));
            pose.scale(.9F, .9F, .9F);
        }
        if (!bow) {
            pose.rotate(Axis.YP.rotationDegrees((float) (-side * 18 * Math.sin(Math.PI * swing))));
            pose.rotate(Axis.ZP.rotationDegrees((float) (side * 7 * Math.sin(Math.PI * swing))));
        }
        return true;
    }
}
