/*
 * Draws a fixed 176 by 168 container screen from flat colour fills rather than a texture. It
 * paints a border, a dark body, a title strip, two text headers and a framed square behind every
 * slot of the menu. The background hook calls the private painter. Labels are left empty because
 * the headers are drawn with the background. The render hook adds tooltips after the base pass.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.item.HandEnderMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class HandEnderScreen extends AbstractContainerScreen<HandEnderMenu> {
    public HandEnderScreen(HandEnderMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, 168);
    }

    private void background(GuiGraphicsExtractor graphics) {
        int x = leftPos; int y = topPos;
        // The second fill is inset by one pixel on every side, so the first colour shows only as a
        // one-pixel outline.
        graphics.fill(x, y, x + 176, y + 168, 0xFFAF774C);
        graphics.fill(x + 1, y + 1, x + 175, y + 167, 0xFF120F1C);
        graphics.fill(x + 2, y + 2, x + 174, y + 15, 0xFF392238);
        PortGui.text(graphics, font, "ENDER REACH", x + 8, y + 5, 0xFFFFD3A0, false);
        PortGui.text(graphics, font, "INVENTORY", x + 8, y + 73, 0xFFC2A0B6, false);
        for (Slot slot : menu.slots) {
            // Each frame is 18 pixels, one pixel outside the 16-pixel item area; slot coordinates
            // are relative to the screen corner, so leftPos and topPos are added.
            graphics.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF66506A);
            graphics.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF201725);
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) { background(graphics); }
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {}
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractRenderState(graphics, mouseX, mouseY, partial);
        this.extractTooltip(graphics, mouseX, mouseY);
    }
}
