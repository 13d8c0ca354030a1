/*
 * Adds a first-person offset for the arm that is using the solar system item, shaping it from the
 * fraction of use elapsed. It raises the arm early, shifts it through a forging stage and settles
 * it in a final stage. Other arms and idle hands are left alone.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.MotionCurves;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** First-person arm pose for the solar system item while it is being used. */
public final class SolarSystemItemVisuals implements IClientItemExtensions {
    @Override
    public boolean applyForgeHandTransform(PoseStack pose, PlayerRenderState frame, HumanoidArm arm,
            ItemStack stack, float partial, float equip, float swing) {
        AvatarRenderState avatar = frame.avatarRenderState;
        if (avatar == null) return false;
        if (avatar.isUsingItem && avatar.useItemHand.asArm(avatar.mainArm) == arm) {
            double duration = avatar.useItemHand == InteractionHand.MAIN_HAND
                    ? frame.firstPersonHandsAndItems.mainHandUseDuration
                    : frame.firstPersonHandsAndItems.offHandUseDuration;
            // Use progress as a fraction of the hand's use duration. The three ease inputs pass 0
            // at t = 0, .50 and .84, and reach 1 at t = .18, .75 and 1.0.
            double t = avatar.ticksUsingItem / duration;
            double raise = MotionCurves.ease(t / .18);
            double forge = MotionCurves.ease((t - .50) / .25);
            double mature = MotionCurves.ease((t - .84) / .16);
            // side mirrors the sideways shift and the roll for the left arm.
            float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            pose.translate(-side * .22 * raise, .20 * raise - .06 * forge + .03 * mature,
                    -.10 * raise + .10 * forge);
            pose.rotate(Axis.XP.rotationDegrees((float) (-12.0 * raise + 8.0 * forge - 8.0 * mature)));
            pose.rotate(Axis.ZP.rotationDegrees((float) (side * (-8.0 * raise + 5.0 * forge))));
        }
        // Returning false keeps the regular hand transform applied as well.
        return false;
    }
}
