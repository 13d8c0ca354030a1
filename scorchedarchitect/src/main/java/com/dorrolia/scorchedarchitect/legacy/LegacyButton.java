/*
 * Defines a button that carries an optional LegacyTooltip and is made through its own builder. The
 * builder records title, action and bounds in its own fields, and its build calls the private
 * constructor. m_7428_ draws the tooltip whenever it is called and one has been set; no hover test
 * is made here, unlike LegacyEditBox.
 */
package com.dorrolia.scorchedarchitect.legacy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Button with immediate-mode tooltip support.
 */
public final class LegacyButton extends Button {
    private LegacyTooltip tooltip;
    private LegacyButton(int x, int y, int w, int h, Component t, OnPress action) { super(x, y, w, h, t, action); }

    public void setTooltip(LegacyTooltip value) { this.tooltip = value; }

    public void m_7428_(PoseStack pose, int mouseX, int mouseY) {
        if (tooltip != null) tooltip.render(pose, mouseX, mouseY);
    }

    public static Builder builder(Component title, OnPress action) { return new Builder(title, action); }

    public static final class Builder extends Button.Builder {
        private final Component t;
        private final OnPress a;
        /**
         * Without a bounds call, the button is 150 by 20 at 0, 0.
         */
        private int x, y, w = 150, h = 20;
        Builder(Component title, OnPress action) { super(title, action); this.t = title; this.a = action; }
        public Builder bounds(int posX, int posY, int width, int height) { x = posX; y = posY; w = width; h = height; return this; }
        public LegacyButton build() { return new LegacyButton(x, y, w, h, t, a); }
    }
}
