/*
 * Declares an item render properties interface with one extra boolean hook. The hook receives the
 * pose stack, local player, arm, item stack, partial ticks, equip progress and swing progress.
 */
package com.dorrolia.scorchedarchitect.legacy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.IItemRenderProperties;

/** Hand transform hook for client-side item rendering. */
public interface LegacyHandTransform extends IItemRenderProperties {
    boolean applyForgeHandTransform(PoseStack matrixStack, LocalPlayer player, HumanoidArm arm,
        ItemStack itemStack, float partialTicks, float equipProgress, float swingProgress);
}
