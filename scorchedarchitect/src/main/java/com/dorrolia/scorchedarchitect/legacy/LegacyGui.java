/*
 * Wraps one PoseStack so GUI drawing calls can be written without passing it; every instance
 * method forwards to GuiComponent, Font or RenderSystem with the stored pose. The stack itself is
 * held, not a snapshot, so pushes and transforms made on it later still apply to later calls.
 * Tooltips are drawn through whichever screen Minecraft currently shows. Textured blits hand their
 * texture to RenderSystem.m_157456_ at index 0 before drawing. The static scissor helpers convert
 * GUI coordinates to window pixels.
 */
package com.dorrolia.scorchedarchitect.legacy;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Small compatibility surface keeping immediate-mode GUI rendering calls
 * scoped to the active pose stack.
 */
public final class LegacyGui extends GuiComponent {
    private final PoseStack pose;
    public LegacyGui(PoseStack pose) { this.pose = pose; }
    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) { m_93172_(pose, x1, y1, x2, y2, color); }
    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) { super.m_93179_(pose, x1, y1, x2, y2, top, bottom); }
    /**
     * shadow picks between the two Font methods; the overloads without it pass true.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return shadow ? font.m_92750_(pose, text, x, y, color) : font.m_92883_(pose, text, x, y, color); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return shadow ? font.m_92763_(pose, text, x, y, color) : font.m_92889_(pose, text, x, y, color); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return shadow ? font.m_92744_(pose, text, x, y, color) : font.m_92877_(pose, text, x, y, color); }
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public void drawCenteredString(Font font, String text, int centerX, int y, int color) { m_93208_(pose, font, text, centerX, y, color); }
    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) { m_93215_(pose, font, text, centerX, y, color); }
    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) {
        // Each wrapped line is drawn at the current y, which then grows by font.f_92710_. y is a
        // parameter copy, so the caller's value is unchanged.
        for (FormattedCharSequence line : font.m_92923_(text, width)) { font.m_92877_(pose, line, x, y, color); y += font.f_92710_; }
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> components, int mouseX, int mouseY) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // With no screen open, the tooltip is silently skipped.
        if (screen != null) screen.renderTooltip(pose, components, mouseX, mouseY, font);
    }
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        // Wrap width is the window's m_85445_() minus 40, capped at 360: 427 gives 360, and 300
        // gives 260.
        renderTooltip(font, font.m_92923_(text, Math.min(360, Minecraft.m_91087_().m_91268_().m_85445_() - 40)), mouseX, mouseY);
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        RenderSystem.m_157456_(0, texture);
        super.m_93228_(pose, x, y, u, v, width, height);
    }
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        RenderSystem.m_157456_(0, texture); m_93133_(pose, x, y, u, v, width, height, texWidth, texHeight);
    }
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int texWidth, int texHeight) {
        RenderSystem.m_157456_(0, texture); m_93160_(pose, x, y, width, height, u, v, regionWidth, regionHeight, texWidth, texHeight);
    }

    public void setColor(float red, float green, float blue, float alpha) { RenderSystem.m_157429_(red, green, blue, alpha); }
    /**
     * Scales each edge by m_85449_() and takes y as m_85442_() minus the scaled bottom edge. With
     * scale 2, m_85442_() 480 and edges 10, 20, 110, 70, the call gets x 20, y 340, width 200 and
     * height 100. The int casts truncate fractions.
     */
    public static void enableScissor(int left, int top, int right, int bottom) {
        Window window = Minecraft.m_91087_().m_91268_();
        double scale = window.m_85449_();
        RenderSystem.m_69488_((int) (left * scale), (int) (window.m_85442_() - bottom * scale),
            (int) ((right - left) * scale), (int) ((bottom - top) * scale));
    }
    public static void disableScissor() { RenderSystem.m_69471_(); }
    public void flush() { Minecraft.m_91087_().m_91269_().m_110104_().m_109911_(); }
}
