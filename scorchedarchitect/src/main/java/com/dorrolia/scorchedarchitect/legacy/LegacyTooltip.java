/*
 * Holds a tooltip text that render wraps to the window's m_85445_() minus 40, at most 360. It
 * draws through the current screen's m_96617_ and does nothing when no screen is open.
 */
package com.dorrolia.scorchedarchitect.legacy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Simple tooltip rendered through the current screen.
 */
public record LegacyTooltip(Component text) {
    public static LegacyTooltip create(Component text) { return new LegacyTooltip(text); }

    public void render(PoseStack pose, int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null)
            minecraft.f_91080_.m_96617_(pose, minecraft.f_91062_.m_92923_(text,
                Math.min(360, minecraft.m_91268_().m_85445_() - 40)), mouseX, mouseY);
    }
}
