/*
 * Extends a text box to draw, after its normal rendering, a grey hint and then a LegacyTooltip.
 * The hint shows while the box is empty and m_93696_ is false; the tooltip shows while m_198029_
 * is true.
 */
package com.dorrolia.scorchedarchitect.legacy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class LegacyEditBox extends EditBox {
    private LegacyTooltip tooltip; private Component hint; private final Font font;
    public LegacyEditBox(Font font, int x, int y, int w, int h, Component title) { super(font, x, y, w, h, title); this.font = font; }
    public void setTooltip(LegacyTooltip value) { tooltip = value; }
    public void setHint(Component value) { hint = value; }
    @Override public void m_6303_(PoseStack pose, int mouseX, int mouseY, float partial) {
        super.m_6303_(pose, mouseX, mouseY, partial);
        // The hint sits 4 right of f_93620_ and (f_93619_ - 8) / 2 below f_93621_, for example 6
        // below for a height of 20.
        if (hint != null && m_94155_().isEmpty() && !m_93696_())
            font.m_92889_(pose, hint, f_93620_ + 4, f_93621_ + (f_93619_ - 8) / 2, 0x808080);
        if (tooltip != null && m_198029_()) tooltip.render(pose, mouseX, mouseY);
    }
}
