// Stand-in for Minecraft's net.minecraft.client.gui.GuiComponent, written from the mod's callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;

/** The older drawing helper; its draws go to the same record as GuiGraphicsExtractor's. */
public abstract class GuiComponent {
    /** fill */
    public static void m_93172_(PoseStack pose, int x0, int y0, int x1, int y1, int color) {}
    /** fillGradient */
    protected void m_93179_(PoseStack pose, int x0, int y0, int x1, int y1, int top, int bottom) {}
    /** drawCenteredString(String) */
    public static void m_93208_(PoseStack pose, Font font, String text, int x, int y, int color) {
        font.m_92750_(pose, text, x - font.width(text) / 2F, y, color);
    }
    /** drawCenteredString(Component) */
    public static void m_93215_(PoseStack pose, Font font, Component text, int x, int y, int color) {
        font.m_92763_(pose, text, x - font.width(text) / 2F, y, color);
    }
    /** blit(pose, x, y, u, v, w, h) */
    public void m_93228_(PoseStack pose, int x, int y, int u, int v, int width, int height) {}
    /** blit(pose, x, y, u, v, w, h, texW, texH) */
    public static void m_93133_(PoseStack pose, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}
    /** blit(pose, x, y, w, h, u, v, regionW, regionH, texW, texH) */
    public static void m_93160_(PoseStack pose, int x, int y, int width, int height, float u, float v, int regionWidth,
                                int regionHeight, int texWidth, int texHeight) {}
}
